package library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.br.homodriver.provider.R;

/**
 * Builds a child row. When its checkbox changes, the parent's selection is recomputed from all of
 * its siblings.
 */
public class SelectableItemBinder extends com.d.a.a.b.a_2.a_3<SelectableItemBinder.SelectableNode> {

    private LinearLayout container;
    private TextView valueText;
    private CheckBox checkBox;

    public SelectableItemBinder(Context context) {
        super(context);
    }

    @Override
    public View a(final com.d.a.a.b.a_2 node, SelectableNode value) {

        final View view = LayoutInflater.from(d).inflate(R.layout.layout_selectable_item, null, false);
        valueText = (TextView) view.findViewById(R.id.node_value);
        container = (LinearLayout) view.findViewById(R.id.llitem);
        valueText.setText(value.label);

        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!node.f()) {

                    b().a(node, true);
                } else {
                    b().a(node, false);
                }
            }
        });

        checkBox = (CheckBox) view.findViewById(R.id.node_selector);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                node.b(isChecked);
                int count = 0;

                // Counts the checked children under node.c(). If all are checked, the parent is
                // checked; if none are, it is cleared. A partial count leaves the parent as it
                // was. For example, with 3 children and 2 checked, nothing changes.
                for (com.d.a.a.b.a_2 service : node.c().b()) {
                    if (service.f()) {
                        count++;
                    }
                }
                if (node.c().b().size() == count) {
                    b().a(node.c(), true);
                }
                if (count == 0) {
                    b().a(node.c(), false);
                }
                node.c().f();
            }
        });


        // Set after the listener is attached, so a checked start also runs the sibling count
        // above.
        checkBox.setChecked(node.f());

        return view;
    }


    @Override
    public void b(boolean showSelection) {
        // The checkbox is hidden entirely, not just disabled, when selection is not shown.
        checkBox.setVisibility(showSelection ? View.VISIBLE : View.GONE);
        checkBox.setChecked(b.f());
    }

    public static class SelectableNode {
        public int id;
        public String imagePath;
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
