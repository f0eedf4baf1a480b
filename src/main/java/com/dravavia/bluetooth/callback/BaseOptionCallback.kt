/*
 * Single-method callback that OptionCallback invokes with a status and result data.
 */
package com.dravavia.bluetooth.callback

fun interface BaseOptionCallback {

	public fun onComplete(status: Int, data: Any)

}
