/*
 * Builds the view for a child node of the selectable tree and defines SelectableNode, the value
 * both binders display. A row tap asks the tree view to toggle the node. A checkbox change sets
 * the node and then updates the parent from its children's states. toggleSelectionMode hides or
 * shows the checkbox, so leaf rows can appear without a selector.
 */
package library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.br.homodriver.provider.R;

public class SelectableItemBinder extends com.unnamed.b.atv.model.TreeNode.BaseNodeViewHolder<SelectableItemBinder.SelectableNode> {

    private LinearLayout container;
    private TextView valueText;
    private CheckBox checkBox;

    public SelectableItemBinder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(final com.unnamed.b.atv.model.TreeNode node, SelectableNode value) {

        final View view = LayoutInflater.from(context).inflate(R.layout.layout_selectable_item, null, false);
        valueText = (TextView) view.findViewById(R.id.node_value);
        container = (LinearLayout) view.findViewById(R.id.llitem);
        valueText.setText(value.label);

        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!node.isSelected()) {

                    getTreeView().selectNode(node, true);
                } else {
                    getTreeView().selectNode(node, false);
                }
            }
        });

        checkBox = (CheckBox) view.findViewById(R.id.node_selector);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The node is set first, so the count below already includes this change.
                node.setSelected(isChecked);
                int count = 0;

                // Counts the checked children under node.getParent(). If all are checked, the parent is
                // checked; if none are, it is cleared. A partial count leaves the parent as it
                // was. For example, with 3 children and 2 checked, nothing changes.
                for (com.unnamed.b.atv.model.TreeNode service : node.getParent().getChildren()) {
                    if (service.isSelected()) {
                        count++;
                    }
                }
                if (node.getParent().getChildren().size() == count) {
                    getTreeView().selectNode(node.getParent(), true);
                }
                if (count == 0) {
                    getTreeView().selectNode(node.getParent(), false);
                }
                node.getParent().isSelected();
            }
        });


        // This runs after the listener is attached, so when it changes the box for a selected
        // node, the siblings are recounted and the parent may become checked.
        checkBox.setChecked(node.isSelected());

        return view;
    }


    @Override
    public void toggleSelectionMode(boolean showSelection) {
        // Only this binder hides its checkbox in toggleSelectionMode; the header keeps its
        // checkbox visible.
        checkBox.setVisibility(showSelection ? View.VISIBLE : View.GONE);
        checkBox.setChecked(mNode.isSelected());
    }

    /**
     * Plain value object for one tree node; its fields are public and set only by the constructor.
     */
    public static class SelectableNode {
        public int id;
        /**
         * Path relative to the app's files directory, read by SelectableHeaderBinder; an empty
         * string means no icon.
         */
        public String imagePath;
        /**
         * Text shown in the row's node_value view by both binders.
         */
        public String label;
        public String hint;
        public int order;

        public SelectableNode(int id, String imagePath, String label, String hint, int order) {
            this.id = id;
            this.imagePath = imagePath;
            this.label = label;
            this.hint = hint;
            this.order = order;
        }
    }
}
