/*
 * Pairs a GATT action with a target UUID and an optional callback, passing BasePackage an empty
 * byte payload.
 */
package com.dravavia.bluetooth.data

import com.dravavia.bluetooth.callback.OptionCallback
import com.dravavia.bluetooth.proxy.GattProxy
import java.util.UUID

class UUIDPackage(action: GattProxy.Action,
                  val uuid: UUID,
                  callback: OptionCallback? = null
                ): BasePackage(action,callback,ByteArray(0))
