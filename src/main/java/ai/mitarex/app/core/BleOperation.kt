/*
 * Represents one pending GATT request matched by kind and optional UUID; complete ignores
 * callbacks for other requests by returning false, and otherwise resolves the result with the
 * bytes or a failure.
 */
package ai.mitarex.app.core

import android.bluetooth.BluetoothGatt
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred

class BleOperation(private val kind: Kind, private val id: UUID? = null) {
  enum class Kind { SERVICES, READ, WRITE, DESCRIPTOR, MTU }
  val result = CompletableDeferred<ByteArray>()
  fun complete(kind: Kind, id: UUID?, status: Int, bytes: ByteArray): Boolean {
    if (this.kind != kind || this.id != id) return false
    if (status == BluetoothGatt.GATT_SUCCESS) result.complete(bytes)
    else result.completeExceptionally(
        IllegalStateException("Bluetooth operation failed ($status). Check the phone pairing prompt and device pairing mode."),
      )
    return true
  }
}
