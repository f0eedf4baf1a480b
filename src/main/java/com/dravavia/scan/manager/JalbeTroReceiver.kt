/*
 * Listens for Bluetooth adapter and device broadcasts and turns two of them into event-bus posts.
 * Adapter state changes become STATE_CHANGE_EVENT with the integer state, and ACL disconnects
 * become DISCONNECT_EVENT with the device address. Registration happens in the constructor with
 * the given context, so creating an instance is enough to start receiving. Every other registered
 * action is only logged.
 */
package com.dravavia.scan.manager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import cn.com.dravavia.utils.eventbus.GnEventBus
import cn.com.dravavia.utils.log.GNSmartLog

import com.dravavia.scan.GNScanUtils
import com.dravavia.scan.Log

/**
 * Registers itself for Bluetooth adapter/device broadcasts on creation and
 * forwards adapter state changes and device disconnects to the event bus.
 */
class JalbeTroReceiver(private val mContext: Context) : BroadcastReceiver() {

    companion object {
        private const val TAG = "JalbeTroReceiver"
        /**
         * Event-bus key for the integer adapter state, passed on as the raw value of the
         * broadcast's EXTRA_STATE.
         */
        const val STATE_CHANGE_EVENT = "BLUETOOTH_ACTION_STATE_CHANGED"
        /**
         * Event-bus key for the address string of a device whose ACL link dropped.
         */
        const val DISCONNECT_EVENT = "BLE_DEVICES_DISCONNECT_EVENT"
    }

    /**
     * Runs during construction, so the receiver is registered with mContext before any caller can
     * use the instance.
     */
    init {
        val intentFilter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED)
            addAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
            addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
            // ACTION_ALIAS_CHANGED exists only from API level R, so on older devices it stays out
            // of the filter and its branch in onReceive is never reached.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                addAction(BluetoothDevice.ACTION_ALIAS_CHANGED)
            }
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_CLASS_CHANGED)
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
            addAction(BluetoothDevice.ACTION_UUID)

        }
        mContext.registerReceiver(this, intentFilter)
    }


    /**
     * The readable name from GNScanUtils.bluetoothStateToName goes only to the log; subscribers
     * get the raw integer.
     */
    private fun notifyBluetoothChanged(blueToothState: Int) {
        Log.d(TAG, "notifyBluetoothChanged=>${GNScanUtils.bluetoothStateToName(blueToothState)}")
        GnEventBus.post(STATE_CHANGE_EVENT, blueToothState)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no action string is ignored before any logging happens.
        val action = intent.action ?: return
        // Every action that reaches this point is logged at error level, including those that the
        // branches below log again at debug level.
        GNSmartLog.e(TAG, "onReceive${action}")
        when (action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGED")
                // If EXTRA_STATE is missing, getIntExtra yields 0, and 0 is posted as the state.
                notifyBluetoothChanged(
                    intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        0
                    )
                )
            }
            // This branch and the remaining adapter branches only log; among the device branches,
            // only ACL_DISCONNECTED posts an event.
            BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED -> {
                Log.d(TAG, "BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED")
            }
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                Log.d(TAG, "BluetoothAdapter.ACTION_DISCOVERY_FINISHED")
            }
            BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                Log.d(TAG, "BluetoothAdapter.ACTION_DISCOVERY_STARTED")
            }
            BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED -> {
                Log.d(TAG, "BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED")
            }
            BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE -> {
                Log.d(TAG, "BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE")
            }
            BluetoothAdapter.ACTION_REQUEST_ENABLE -> {
                Log.d(TAG, "BluetoothAdapter.ACTION_REQUEST_ENABLE")
            }
            BluetoothAdapter.ACTION_SCAN_MODE_CHANGED -> {
                Log.d(TAG, "BluetoothAdapter.ACTION_SCAN_MODE_CHANGED")
            }
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                Log.d(TAG, "BluetoothDevice.ACTION_ACL_CONNECTED")
                val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            }
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                Log.d(TAG, "BluetoothDevice.ACTION_ACL_DISCONNECTED")
                // With no EXTRA_DEVICE extra, onReceive returns here and posts no disconnect
                // event.
                val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE)
                    ?: return
                Log.d(TAG, "已断开设备:${bluetoothDevice.address}")
                // Subscribers get the address as a String, not the BluetoothDevice object.
                GnEventBus.post(DISCONNECT_EVENT, bluetoothDevice.address)
            }

            BluetoothDevice.ACTION_ALIAS_CHANGED -> {
                Log.d(TAG, "BluetoothDevice.ACTION_ALIAS_CHANGED")
                val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            }
            BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED -> {
                Log.d(TAG, "BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED")
                val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                Log.d(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED")
                val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            }
            BluetoothDevice.ACTION_CLASS_CHANGED -> {
                Log.d(TAG, "BluetoothDevice.ACTION_CLASS_CHANGED")
                val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            }
            BluetoothDevice.ACTION_FOUND -> {
                Log.d(TAG, "BluetoothDevice.ACTION_FOUND")
                val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            }
            BluetoothDevice.ACTION_PAIRING_REQUEST -> {
                Log.d(TAG, "BluetoothDevice.ACTION_PAIRING_REQUEST")
                val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            }
            BluetoothDevice.ACTION_UUID -> {
                Log.d(TAG, "BluetoothDevice.ACTION_UUID")
                val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            }
        }
    }
}
