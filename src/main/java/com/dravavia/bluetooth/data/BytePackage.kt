/*
 * BasePackage variant in which the data bytes are required, with an added needResponse flag that
 * is false by default.
 */
package com.dravavia.bluetooth.data

import com.dravavia.bluetooth.callback.OptionCallback
import com.dravavia.bluetooth.proxy.GattProxy

class BytePackage(action: GattProxy.Action, data: ByteArray, val needResponse: Boolean = false, callback: OptionCallback? = null) :
    BasePackage(action, callback, data)
