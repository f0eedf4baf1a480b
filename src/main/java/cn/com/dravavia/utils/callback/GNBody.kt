/*
 * Wraps a result with a status code and text fields, treating code 200 as success, and passes
 * itself to a GNCallback.
 */
package cn.com.dravavia.utils.callback

data class GNBody<T>(
    var result:T,
    val code: Int = 200,
    var message: String = "",
    val mac: String = "",
    var type: String = "",
    val key: String = ""
) {
    val isSuccess get() = code == 200
    fun call(callback: GNCallback<T>) {
        callback.call(this)
    }
}
