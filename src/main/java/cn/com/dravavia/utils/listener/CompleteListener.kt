/*
 * Callback contract that hands a completion code and a string payload to a single method.
 */
package cn.com.dravavia.utils.listener

interface CompleteListener {
    fun onComplete(code: Int,data:String)
}
