// Stand-in for the host platform's tree node: an id and text under a parent, with child nodes.
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;
    private List<TreeNode> children;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        return parentid + "/" + id + "(" + text + ")" + (children == null ? "" : children);
    }
}
