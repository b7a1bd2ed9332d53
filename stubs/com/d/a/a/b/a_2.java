// Stand-in for AndroidTreeView's TreeNode under its obfuscated name: a() = root, a(a_3) = setViewHolder,
// a(a_2...)/a(a_2) = addChildren/addChild, b(boolean)/f() = set/isSelected, c(boolean) = setSelectable,
// b() = getChildren, c() = getParent. a_3 is TreeNode.BaseNodeViewHolder.
package com.d.a.a.b;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    public final Object value;
    public a_3 holder;
    private a_2 parent;
    private final List<a_2> children = new ArrayList<>();
    private boolean selectable = true, selected;

    public a_2(Object value) {
        this.value = value;
    }

    public static a_2 a() {
        return new a_2(null);
    }

    public a_2 a(a_3 holder) {
        this.holder = holder;
        holder.b = this;
        return this;
    }

    public a_2 a(a_2 child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public a_2 a(a_2... nodes) {
        for (a_2 node : nodes) a(node);
        return this;
    }

    public void b(boolean selected) {
        this.selected = selected;
    }

    public void c(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean f() {
        return selectable && selected;
    }

    public List<a_2> b() {
        return children;
    }

    public a_2 c() {
        return parent;
    }

    /** BaseNodeViewHolder: a(node, value) = createNodeView, b(boolean) = toggleSelectionMode, b() = getTreeView. */
    public abstract static class a_3<E> {
        protected Context d;
        protected a_2 b;
        public com.d.a.a.c.a_2 treeView;
        public View view;

        public a_3(Context context) {
            d = context;
        }

        public abstract View a(a_2 node, E value);

        public void b(boolean selectionMode) {
        }

        public com.d.a.a.c.a_2 b() {
            return treeView;
        }
    }
}
