package ai.mitarex.app.core

import kotlin.jvm.internal.Ref

fun DeviceSession.checkBluetoothLink(link: Ref.ObjectRef<BleLink>, expected: String?) {
    // Acts only when this link is still the current one and has dropped.
    if (ble === link.element && !link.element.connected) {
        bleAuthorized = false; state("bluetooth", false, false, expected ?: selected, null)
        rejectPending("bluetooth"); retryBluetooth()
    }
}
