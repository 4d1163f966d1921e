/*
 * Calls start and awaits the pending result; a false start is retried every 25 ms, at most 41
 * tries, only if retryBusy and the link still holds this GATT.
 */
package ai.mitarex.app.core

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

private suspend fun awaitConnection(
  start: (BluetoothGatt) -> Boolean, gatt: BluetoothGatt, retryBusy: Boolean, link: BleLink,
  pending: CompletableDeferred<ByteArray>,
): ByteArray {
  repeat(41) { attempt -> if (start(gatt)) return pending.await()
    if (!retryBusy || attempt == 40 || link.gatt != gatt)
      throw IllegalStateException("Bluetooth is busy. Retry the connection.")
    delay(25)
  }
  throw IllegalStateException("Bluetooth is busy. Retry the connection.")
}
