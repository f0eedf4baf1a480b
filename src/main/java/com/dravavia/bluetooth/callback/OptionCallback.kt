/*
 * Wraps a BaseOptionCallback so it fires at most once; onResult returns true when no callback was
 * left to fire.
 */
package com.dravavia.bluetooth.callback

class OptionCallback(private var callback: BaseOptionCallback?) {

	fun onResult(status: Int, data: Any = ""): Boolean {
		callback?.onComplete(status, data)
		return let {
			val noCallback = callback == null
			callback = null
			noCallback
		}
	}
}
