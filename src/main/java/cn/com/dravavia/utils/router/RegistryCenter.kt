/*
 * Keeps a single route tree and dispatches string paths against it. Routes come from explicit
 * path-and-handler registrations or from an object's annotated methods. A request builds a
 * BullRequest from the caller's maps and pairs it with the result callback in a BullContext. The
 * tree is then walked from the root one segment at a time. A missing segment ends the walk with a
 * NOT_FOUND failure.
 */
package cn.com.dravavia.utils.router

import cn.com.dravavia.utils.log.GNSmartLog
import cn.com.dravavia.utils.router.annotation.BullMethod
import cn.com.dravavia.utils.router.bean.BullContext
import cn.com.dravavia.utils.router.bean.BullRequest
import cn.com.dravavia.utils.router.bean.BullResult
import cn.com.dravavia.utils.router.bean.Controller
import cn.com.dravavia.utils.router.bean.TreeNode
import cn.com.dravavia.utils.router.dao.BullHandler
import cn.com.dravavia.utils.router.dao.IRouter
import cn.com.dravavia.utils.router.dao.RouterGroup
import cn.com.dravavia.utils.router.utils.RouterUtil

object RegistryCenter {
    const val TAG = "[router]"
    /**
     * The root handler only logs the incoming path and returns false, so every request continues
     * past the root into the tree.
     */
    private val topRouters: TreeNode by lazy {
        TreeNode("root", HashMap(), {
            GNSmartLog.d(TAG,"请求地址:${it.request.path}")
            return@TreeNode false
        })
    }

    @JvmStatic
    fun registerRouter(path: String, handler: BullHandler) {
        if (path.isEmpty()) return
        val realPath = RouterUtil.getRealPath(path)
        RouterUtil.registerPath(topRouters, realPath, handler).also {
            // The full path is stored on the registered node because the leaf step in doNext
            // splits it to recover placeholder names.
            it.path = realPath
        }
    }

    @JvmStatic
    fun registerRouter(router: IRouter) {
        // declaredMethods covers only methods declared on the router's own class, and methods
        // without BullMethod are skipped.
        for (method in router.javaClass.declaredMethods){
            try {
                val annotation = method.getAnnotation(BullMethod::class.java) ?: continue
                // Example: prefix "user/" and method path "info" join to "user//info", which the
                // replace turns into "user/info".
                registerRouter((router.getPath() + "/" + annotation.path).replace("//", "/"), Controller(router, method))
            }catch (e:NullPointerException){
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    private fun registerGroup(group: RouterGroup) {
        val realPath = RouterUtil.getRealPath(group.routerNode.name)
        RouterUtil.registerPath(topRouters, realPath, group)
    }

    @JvmStatic
    fun request(path: String, param: HashMap<String, *>, config: HashMap<String, *>, result: BullResult) {
        val realPath = RouterUtil.getRealPath(path)
        val bullRequest = BullRequest.Build(realPath).setHeader(config).setParam(param).create()
        val context = BullContext(bullRequest, result)
        doNext(topRouters, realPath, context)
    }

    // Walks the path one segment at a time; at the last segment the placeholder values
    // are written into param and header before the node's handler runs.
    private fun doNext(root: TreeNode, path: String, context: BullContext) {
        // A handler returning true claims the request and stops the walk. A Controller always
        // returns true, so a Controller on an inner node ends dispatch there.
        if (root.handler?.action(context) == true) return
        val index = path.indexOf("/")
        val name = if (index <= 0) path else path.substring(0, index)
        val node = RouterUtil.getNode(root, name)
        if (node == null) {
            context.fail(BullContext.ERROR.NOT_FOUND)
            return
        }
        if (node.isPlaceholder) {
            // This segment's value is queued. The leaf consumes the queue in order, one entry per
            // placeholder segment.
            context.request.putPlaceholder(name)
        }
        if (index < 0) {
            for (segment in node.path.split("/")) {
                if (RouterUtil.isPlaceholder(segment)) {
                    val placeholder = context.request.getPlaceholder()
                    // The key drops the segment's first and last characters. Values are consumed
                    // in path order, so the Nth queued value lands under the Nth placeholder name.
                    context.request.param[segment.substring(1, segment.lastIndex)] = placeholder
                    context.request.header[segment.substring(1, segment.lastIndex)] = placeholder
                }
            }
            node.handler?.action(context)
            return
        }
        doNext(node, path.substring(index + 1), context)
    }
}
