// Stand-in for AndroidTreeView's AndroidTreeView: getView builds a vertical LinearLayout holding each child of root
// (node view from its holder, then its own children, collapsed), recursively. Default animation and 2D scroll are not
// drawn here; with auto-toggle a tap on a node view expands/collapses it.
package com.unnamed.b.atv.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

import java.util.ArrayList;
import java.util.List;

public class AndroidTreeView {
    private final Context context;
    private final TreeNode root;
    private final List<LinearLayout> childLayouts = new ArrayList<>();
    private boolean autoToggle, selectionMode;

    public AndroidTreeView(Context context, TreeNode root) {
        this.context = context;
        this.root = root;
    }

    public void setDefaultAnimation(boolean defaultAnimation) {
    }

    public void setUse2dScroll(boolean use2dScroll) {
    }

    public void setUseAutoToggle(boolean autoToggle) {
        this.autoToggle = autoToggle;
    }

    public void setSelectionModeEnabled(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public View getView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addChildren(layout, root);
        return layout;
    }

    @SuppressWarnings("unchecked")
    private void addChildren(LinearLayout layout, TreeNode parent) {
        for (TreeNode node : parent.getChildren()) {
            View nodeView;
            if (node.holder != null) {
                node.holder.treeView = this;
                nodeView = node.holder.createNodeView(node, node.value);
                node.holder.view = nodeView;
                if (selectionMode) node.holder.toggleSelectionMode(true);
            } else {
                TextView text = new TextView(context);
                text.setText(String.valueOf(node.value));
                nodeView = text;
            }
            layout.addView(nodeView);
            final LinearLayout children = new LinearLayout(context);
            children.setOrientation(LinearLayout.VERTICAL);
            children.setVisibility(View.GONE);
            childLayouts.add(children);
            // Every level is built at once here, while the library builds a node's children only
            // when it is expanded.
            addChildren(children, node);
            layout.addView(children);
            if (autoToggle) {
                nodeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        children.setVisibility(children.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });
            }
        }
    }

    public void expandAll() {
        for (LinearLayout children : childLayouts) children.setVisibility(View.VISIBLE);
    }

    public void selectNode(TreeNode node, boolean selected) {
        if (!selectionMode) return;
        node.setSelected(selected);
        if (node.holder != null && node.holder.view != null) node.holder.toggleSelectionMode(true);
    }

    public <E> List<E> getSelectedValues(Class<E> type) {
        List<E> values = new ArrayList<>();
        collectSelected(root, type, values);
        return values;
    }

    private <E> void collectSelected(TreeNode parent, Class<E> type, List<E> values) {
        for (TreeNode node : parent.getChildren()) {
            if (node.isSelected() && type.isInstance(node.value)) values.add(type.cast(node.value));
            collectSelected(node, type, values);
        }
    }
}
