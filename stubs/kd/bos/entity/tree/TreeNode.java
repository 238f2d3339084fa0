// Stand-in for the host platform's tree node: an id with child nodes (the parent id and text it is
// made with are not read here).
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {
    private final String id;
    private List<TreeNode> children;

    public TreeNode(String parentid, String id, String text) {
        this.id = id;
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
}
