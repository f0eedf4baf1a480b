/*
 * Builds a routing tree of path segments, storing any brace-wrapped segment such as "{id}" under
 * the shared "$" key. registerPath walks the path one "/" at a time, reusing or creating
 * intermediate nodes, and attaches the handler to a fresh node for the last segment. getNode
 * prefers an exact child over the placeholder.
 */
package cn.com.dravavia.utils.router.utils

import cn.com.dravavia.utils.router.bean.TreeNode
import cn.com.dravavia.utils.router.dao.BullHandler

object RouterUtil {
    const val PLACEHOLDER = "\$"
    const val PLACEHOLDER_LEFT = '{'
    const val PLACEHOLDER_RIGHT = '}'

    fun registerPath(root: TreeNode, path: String, handler: BullHandler): TreeNode {
        if (path.isEmpty()) {
            return root
        }
        val index = path.indexOf("/")
        val realPath = if (index < 0) getRealPath(path) else path.substring(0, index)

        if (index >= 0) {
            val nextNode = getOrPutNode(root, realPath)
            // E.g. "user/{id}" reuses or adds "user", then recurses on "{id}", which is stored as
            // "$".
            return registerPath(nextNode, path.substring(index + 1), handler)
        }
        val node = TreeNode(realPath, HashMap(), handler, realPath == PLACEHOLDER)
        // Keep the children of the node that is being replaced
        getNode(root, realPath)?.let { existing ->
            if (existing.childNode.size > 0) {
                node.childNode.putAll(existing.childNode)
            }
        }
        // Overwrites any existing entry, so registering the same path again replaces its handler.
        root.childNode[realPath] = node
        return node
    }

    fun getOrPutNode(root: TreeNode, path: String): TreeNode {
        val realPath = getRealPath(path)
        return root.childNode.getOrPut(realPath) { TreeNode(realPath, HashMap(), null, realPath == PLACEHOLDER) }
    }

    @JvmStatic
    fun getNode(root: TreeNode, path: String): TreeNode? = root.childNode[path] ?: root.childNode[PLACEHOLDER]

    @JvmStatic
    fun getRealPath(path: String): String {
        // Trims one slash at each end, e.g. "/user/" becomes "user"; "" and "/" give "".
        var realPath = if (path.endsWith("/")) path.substring(0, path.lastIndex) else path
        realPath = if (realPath.startsWith('/')) realPath.substring(1) else realPath
        // Tests the untrimmed input, so "{id}" becomes "$" but "/{id}" keeps its braces.
        if (isPlaceholder(path)) {
            return PLACEHOLDER
        }
        return realPath
    }

    @JvmStatic
    fun isPlaceholder(path: String) = path.startsWith(PLACEHOLDER_LEFT) && path.endsWith(PLACEHOLDER_RIGHT)
}
