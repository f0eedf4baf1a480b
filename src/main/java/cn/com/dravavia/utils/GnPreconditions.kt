/*
 * Offers boolean and throwing argument checks. checkParam fails on any null or blank string and
 * accepts every other value as it is. checkArgument only checks that the keys exist, not what
 * their values are.
 */
package cn.com.dravavia.utils

object GnPreconditions {
    fun checkParam(vararg param: Any?): Boolean {
        param.forEach {
            when (it) {
                null -> return false
                is String -> {
                    if (it.isBlank()) {
                        return false
                    }
                }
            }
        }
        return true
    }

    fun checkArgument(param: Map<String, Any>, vararg key: String): Boolean {
        key.forEach {
            if (!param.containsKey(it)) {
                return false
            }
        }
        return true
    }

    @Throws(NoParamError::class)
    fun checkArgument(hasParam: Boolean) {
        if (!hasParam) {
            throw NoParamError()
        }
    }

    class NoParamError : Exception("缺少参数")
}
