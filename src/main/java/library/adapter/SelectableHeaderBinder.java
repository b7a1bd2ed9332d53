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

/**
 * Builds the header row of a selectable tree. Checking the header pushes the same checked state
 * down to every child node.
 */
public class SelectableHeaderBinder extends com.d.a.a.b.a_2.a_3<SelectableItemBinder.SelectableNode> {

    private TextView valueText;
    private LinearLayout container;
    private CheckBox checkBox;
    private ImageView iconView;

    public SelectableHeaderBinder(Context context) {
        super(context);
    }


    @Override
    public View a(final com.d.a.a.b.a_2 node, SelectableItemBinder.SelectableNode value) {

        final View view = LayoutInflater.from(d).inflate(R.layout.layout_selectable_header, null, false);
        valueText = (TextView) view.findViewById(R.id.node_value);
        valueText.setText(value.label);
        container = (LinearLayout) view.findViewById(R.id.llitem);

        // Tapping the row flips the selection based on node.f(), the same value the checkbox
        // starts from.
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

        iconView = (ImageView) view.findViewById(R.id.ivImage);

        // imagePath must not be null; an empty string means no icon. The path is taken relative to
        // the files directory, so "a.png" becomes "<filesDir>/a.png". A file that fails to decode
        // leaves the default image.
        if ((d != null) && d.getFilesDir() != null && !value.imagePath.equals("")) {

            Bitmap iconBitMap = BitmapFactory.decodeFile(d.getFilesDir().getAbsolutePath() + "/" + value.imagePath);
            if (iconBitMap != null) {
                iconView.setImageBitmap(BitmapFactory.decodeFile(d.getFilesDir().getAbsolutePath() + "/" + value.imagePath));
            }
        }

        checkBox = (CheckBox) view.findViewById(R.id.node_selector);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                node.b(isChecked);
                for (com.d.a.a.b.a_2 service : node.b()) {
                    b().a(service, isChecked);
                }
            }
        });

        // This runs after the listener is attached, so if the starting state is checked, the
        // listener fires and also marks the children.
        checkBox.setChecked(node.f());

        return view;
    }

    /**
     * The checkbox field only holds the most recently built view. This call syncs that checkbox to
     * the current state.
     */
    @Override
    public void b(boolean showSelection) {
        checkBox.setChecked(b.f());
    }
}
