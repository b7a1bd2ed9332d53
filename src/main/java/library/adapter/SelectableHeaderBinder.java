/*
 * Builds the view for a parent node of a selectable tree: a label, an optional icon loaded from
 * the app's files directory and a checkbox. Tapping the row asks the tree view to toggle the node.
 * Checking or unchecking the box sets the node and pushes the same state to each child through the
 * tree view. The node's value is a SelectableItemBinder.SelectableNode, the same type the child
 * rows use.
 */
package library.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.br.homodriver.provider.R;

public class SelectableHeaderBinder extends com.unnamed.b.atv.model.TreeNode.BaseNodeViewHolder<SelectableItemBinder.SelectableNode> {

    private TextView valueText;
    private LinearLayout container;
    private CheckBox checkBox;
    private ImageView iconView;

    public SelectableHeaderBinder(Context context) {
        super(context);
    }


    @Override
    public View createNodeView(final com.unnamed.b.atv.model.TreeNode node, SelectableItemBinder.SelectableNode value) {

        final View view = LayoutInflater.from(context).inflate(R.layout.layout_selectable_header, null, false);
        valueText = (TextView) view.findViewById(R.id.node_value);
        valueText.setText(value.label);
        container = (LinearLayout) view.findViewById(R.id.llitem);

        // Tapping the row flips the selection based on node.isSelected(), the same value the checkbox
        // starts from.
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

        iconView = (ImageView) view.findViewById(R.id.ivImage);

        // An empty imagePath means no icon. Otherwise the path is resolved under the files
        // directory, so "a.png" becomes <filesDir>/a.png, and a file that fails to decode leaves
        // the icon view unchanged.
        if ((context != null) && context.getFilesDir() != null && !value.imagePath.equals("")) {

            Bitmap iconBitMap = BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath() + "/" + value.imagePath);
            if (iconBitMap != null) {
                iconView.setImageBitmap(BitmapFactory.decodeFile(context.getFilesDir().getAbsolutePath() + "/" + value.imagePath));
            }
        }

        checkBox = (CheckBox) view.findViewById(R.id.node_selector);

        // This listener is registered before the setChecked call below, so the initial state also
        // goes through it: when that call changes the box, the node's state is pushed to its
        // children.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                node.setSelected(isChecked);
                for (com.unnamed.b.atv.model.TreeNode service : node.getChildren()) {
                    getTreeView().selectNode(service, isChecked);
                }
            }
        });

        checkBox.setChecked(node.isSelected());

        return view;
    }

    @Override
    public void toggleSelectionMode(boolean showSelection) {
        checkBox.setChecked(mNode.isSelected());
    }
}
