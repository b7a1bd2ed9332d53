// Stand-in for AndroidTreeView's TreeNode, with its nested BaseNodeViewHolder.
package com.unnamed.b.atv.model;

import android.content.Context;
import android.view.View;

import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    public final Object value;
    public BaseNodeViewHolder holder;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    private boolean selectable = true, selected;

    public TreeNode(Object value) {
        this.value = value;
    }

    public static TreeNode root() {
        // Unlike the library's root, which is made unselectable, this root is selectable like any
        // other node.
        return new TreeNode(null);
    }

    public TreeNode setViewHolder(BaseNodeViewHolder holder) {
        this.holder = holder;
        holder.mNode = this;
        return this;
    }

    public TreeNode addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public TreeNode addChildren(TreeNode... nodes) {
        for (TreeNode node : nodes) addChild(node);
        return this;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelected() {
        return selectable && selected;
    }

    public List<TreeNode> getChildren() {
        // Hands out the live list, so changes to it alter the tree; the library returns an
        // unmodifiable view.
        return children;
    }

    public TreeNode getParent() {
        return parent;
    }

    public abstract static class BaseNodeViewHolder<E> {
        protected Context context;
        protected TreeNode mNode;
        public AndroidTreeView treeView;
        public View view;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(TreeNode node, E value);

        public void toggleSelectionMode(boolean selectionMode) {
        }

        public AndroidTreeView getTreeView() {
            return treeView;
        }
    }
}
