// Stand-in for ble-ktx's ConnectionState (no.nordicsemi.android:ble-ktx, not served): the states
// that stateAsFlow() reports.
package no.nordicsemi.android.ble.ktx.state

sealed class ConnectionState {
    data object Connecting : ConnectionState()
    data object Initializing : ConnectionState()
    data object Ready : ConnectionState()
    data object Disconnecting : ConnectionState()
    data object Disconnected : ConnectionState()
}
