/*
 * Adapts a reflected method into a route handler. The request's param and header maps are each
 * serialized to JSON and parsed by Gson into the method's first and second parameter types. The
 * method is then invoked with both values and the context.
 */
package cn.com.dravavia.utils.router.bean

import cn.com.dravavia.utils.router.dao.BullHandler
import com.blankj.utilcode.util.GsonUtils
import java.lang.reflect.Method
import org.json.JSONObject

data class Controller(private val clazz: Any, private val method: Method) : BullHandler {
    override fun action(context: BullContext): Boolean {
        val param = method.parameterTypes[0]
        val header = method.parameterTypes[1]
        val requestParam = GsonUtils.fromJson(JSONObject(context.request.param.toMap()).toString(), param)
        val requestHeader = GsonUtils.fromJson(JSONObject(context.request.header.toMap()).toString(), header)
        method.invoke(clazz, requestParam, requestHeader, context)
        // Always reports the request as handled, whatever the method did, so the method itself
        // must report through the context.
        return true
    }

}
