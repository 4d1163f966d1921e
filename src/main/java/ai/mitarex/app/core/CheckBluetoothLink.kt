/*
 * Only acts if the given link is still the session's current link and has disconnected. It then
 * clears authorization, reports state, rejects pending work and retries.
 */
package ai.mitarex.app.core

fun DeviceSession.checkBluetoothLink(link: BleLink, expected: String?) {
    if (ble === link && !link.connected) {
        bleAuthorized = false; state("bluetooth", false, false, expected ?: selected, null)
        rejectPending("bluetooth"); retryBluetooth()
    }
}
