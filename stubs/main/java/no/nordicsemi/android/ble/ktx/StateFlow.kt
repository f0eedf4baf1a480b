// Stand-in for no.nordicsemi.android:ble-ktx (not served): BleManager.stateAsFlow() over the
// served ble library's ConnectionObserver.
package no.nordicsemi.android.ble.ktx

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.ktx.state.ConnectionState
import no.nordicsemi.android.ble.observer.ConnectionObserver

/** The manager's connection state now and as it changes; this takes the manager's connection observer. */
fun BleManager.stateAsFlow(): StateFlow<ConnectionState> {
    val flow = MutableStateFlow(
        if (isReady) ConnectionState.Ready else when (connectionState) {
            BluetoothProfile.STATE_CONNECTING -> ConnectionState.Connecting
            BluetoothProfile.STATE_CONNECTED -> ConnectionState.Initializing
            BluetoothProfile.STATE_DISCONNECTING -> ConnectionState.Disconnecting
            else -> ConnectionState.Disconnected
        }
    )
    setConnectionObserver(object : ConnectionObserver {
        override fun onDeviceConnecting(device: BluetoothDevice) { flow.value = ConnectionState.Connecting }
        override fun onDeviceConnected(device: BluetoothDevice) { flow.value = ConnectionState.Initializing }
        // The failure reason is dropped here and at onDeviceDisconnected, whereas ble-ktx's own
        // Disconnected state is a data class that carries it as a Reason.
        override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) { flow.value = ConnectionState.Disconnected }
        override fun onDeviceReady(device: BluetoothDevice) { flow.value = ConnectionState.Ready }
        override fun onDeviceDisconnecting(device: BluetoothDevice) { flow.value = ConnectionState.Disconnecting }
        override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) { flow.value = ConnectionState.Disconnected }
    })
    return flow
}
