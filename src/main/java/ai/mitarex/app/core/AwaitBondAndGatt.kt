/*
 * Waits half a second, then polls the bond state every 200 ms until bonded, failing if the link's
 * GATT closes or bonding stops.
 */
package ai.mitarex.app.core

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.delay

private suspend fun awaitBondAndGatt(device: BluetoothDevice, link: BleLink) {
  delay(500)
  while (true) {
    when (device.bondState) {
      BluetoothDevice.BOND_BONDING -> {
        check(link.gatt != null) { "Bluetooth connection closed" }
        delay(200)
      }
      BluetoothDevice.BOND_BONDED -> return
      else -> throw IllegalStateException("Approve the system Bluetooth pairing prompt")
    }
  }
}
