/*
 * Returns the cloud nodes, each with empty children, that are enabled and still show at least one
 * app to the current user. It does this by keeping only cloud ids present in the app-inclusive
 * filtered tree.
 */
package kd.bos.svc.util;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeLoadUtil {

    public static List<TreeNode> queryFilteredNodes() {
        List<TreeNode> cloudNodesIncludeAppNodes = new TreeNodeFilter().getCloudNodesIncludeAppNodes();
        Set<String> cloudNodesIncludeAppNodeIds = cloudNodesIncludeAppNodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
        // This filter loads only cloud data, so these nodes are filtered by disabled clouds alone.
        List<TreeNode> cloudNodes = new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_CLOUD).getCloudNodes();
        return cloudNodes.stream().filter(cloudNode -> cloudNodesIncludeAppNodeIds.contains(cloudNode.getId())).collect(Collectors.toList());
    }
}
