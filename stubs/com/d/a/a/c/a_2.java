// Stand-in for AndroidTreeView's AndroidTreeView under its obfuscated name: b() = getView builds a vertical
// LinearLayout holding each child of root (node view from its holder, then its own children, collapsed), recursively;
// a() = expandAll; a(node, boolean) = selectNode; a(Class) = getSelectedValues. The setters: a = default animation,
// b = 2D scroll (neither drawn here), c = auto-toggle (a tap on a node view expands/collapses it), d = selection mode.
package com.d.a.a.c;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    private final Context context;
    private final com.d.a.a.b.a_2 root;
    private final List<LinearLayout> childLayouts = new ArrayList<>();
    private boolean autoToggle, selectionMode;

    public a_2(Context context, com.d.a.a.b.a_2 root) {
        this.context = context;
        this.root = root;
    }

    public void a(boolean defaultAnimation) {
    }

    public void b(boolean use2dScroll) {
    }

    public void c(boolean autoToggle) {
        this.autoToggle = autoToggle;
    }

    public void d(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public View b() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addChildren(layout, root);
        return layout;
    }

    @SuppressWarnings("unchecked")
    private void addChildren(LinearLayout layout, com.d.a.a.b.a_2 parent) {
        for (com.d.a.a.b.a_2 node : parent.b()) {
            View nodeView;
            if (node.holder != null) {
                node.holder.treeView = this;
                nodeView = node.holder.a(node, node.value);
                node.holder.view = nodeView;
                if (selectionMode) node.holder.b(true);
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

    public void a() {
        for (LinearLayout children : childLayouts) children.setVisibility(View.VISIBLE);
    }

    public void a(com.d.a.a.b.a_2 node, boolean selected) {
        if (!selectionMode) return;
        node.b(selected);
        if (node.holder != null && node.holder.view != null) node.holder.b(true);
    }

    public <E> List<E> a(Class<E> type) {
        List<E> values = new ArrayList<>();
        collectSelected(root, type, values);
        return values;
    }

    private <E> void collectSelected(com.d.a.a.b.a_2 parent, Class<E> type, List<E> values) {
        for (com.d.a.a.b.a_2 node : parent.b()) {
            if (node.f() && type.isInstance(node.value)) values.add(type.cast(node.value));
            collectSelected(node, type, values);
        }
    }
}
