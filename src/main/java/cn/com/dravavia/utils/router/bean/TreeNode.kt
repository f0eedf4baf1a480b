/*
 * Routing-tree node: children keyed by path segment, an optional handler and a placeholder flag.
 */
package cn.com.dravavia.utils.router.bean

import cn.com.dravavia.utils.router.dao.BullHandler

data class TreeNode(
    val name: String,
    val childNode: HashMap<String, TreeNode>,
    val handler: BullHandler? = null,
    val isPlaceholder: Boolean = false
) {
    var path: String = ""
}
