/*
 * Manages one BLE GATT connection to a device. open connects, discovers the service, checks the
 * identity JSON, bonds when allowed, verifies link security, raises the MTU, enables TX
 * notifications and exchanges hello messages before marking the link connected. Every GATT request
 * goes through operation, which holds a mutex so only one request is in flight and parks it in
 * pending until the matching callback completes it. Outgoing text is encoded, split into frames
 * and written to RX. Incoming notifications are reassembled: a hello resolves the handshake and
 * other messages go to receive.
 */
package ai.mitarex.app.core

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject

/**
 * receive gets the decoded text of each complete non-hello message. disconnected runs when the
 * link drops, or when services change after the handshake.
 */
class BleLink(
  private val context: Context,
  private val receive: (String) -> Unit,
  private val disconnected: () -> Unit
) {
  companion object {
    val SERVICE: UUID = UUID.fromString("84a48ccf-5c26-56f7-91b8-5c39abd40cb9")
    val PAIRING: UUID = UUID.fromString("49898f6f-f19b-51a5-bbf6-9e41be3161a9")
    val RX: UUID = UUID.fromString("756e901e-4d8e-53ca-a196-41927498a27d")
    val TX: UUID = UUID.fromString("6871393b-21dc-5830-b5b1-0debe5fd29c8")
    val STATUS: UUID = UUID.fromString("0673914b-aee6-53b5-bb41-53674b7f9510")
    /**
     * The standard Client Characteristic Configuration descriptor, written to turn on TX
     * notifications.
     */
    val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
  }

  /**
   * Every callback compares its connection with this field. Once close or a disconnect clears it,
   * late callbacks from the old connection are ignored.
   */
  @Volatile internal var gatt: BluetoothGatt? = null
  @Volatile private var pending: BleOperation? = null
  /**
   * Both sizes start at 20 bytes. mtuBytes is set from the MTU reply, but frameBytes changes only
   * after the hello exchange, so the local hello itself goes out in 20-byte frames.
   */
  private var frameBytes = 20
  private var mtuBytes = 20
  /**
   * Never replaced, so it reflects only the first connection of this instance; hello is recreated
   * for each open attempt.
   */
  private val ready = CompletableDeferred<Unit>()
  @Volatile private var hello = CompletableDeferred<JSONObject>()
  @Volatile var connected = false
    private set
  var peer = ""
    private set
  var name = ""
    private set
  var address = ""
    private set
  /**
   * Incremented by onServiceChanged. open snapshots it per attempt and treats any change as a sign
   * of stale handles.
   */
  private val serviceRevision = AtomicInteger()
  /**
   * operations admits one GATT request at a time; writes keeps the frames of one message together
   * so that concurrent sends cannot interleave.
   */
  private val operations = Mutex()
  private val writes = Mutex()
  private val assembler = BleFrames.Assembler()
  private val openedAt = SystemClock.elapsedRealtime()
  private var phase = "connect"

  private fun phase(value: String) {
    phase = value
    Log.d("MitarexBluetooth", "$value after ${SystemClock.elapsedRealtime() - openedAt} ms")
  }

  private fun complete(
    kind: BleOperation.Kind,
    id: UUID?,
    status: Int,
    value: ByteArray = ByteArray(0)
  ) {
    val operation = pending ?: return
    // The warning is logged only when the pending operation accepts this callback.
    if (operation.complete(kind, id, status, value) && status != BluetoothGatt.GATT_SUCCESS) {
      Log.w("MitarexBluetooth", "$phase failed, GATT status $status")
    }
  }

  private val callback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(connection: BluetoothGatt, status: Int, state: Int) {
      if (connection != gatt) return
      if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
        ready.complete(Unit)
        return
      }
      // Other successful state changes are ignored; a failing status or a disconnect falls
      // through.
      if (state != BluetoothProfile.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
        return
      }
      // Fails every waiter (connection, in-flight request, handshake), releases the connection and
      // reports the drop.
      val error = IllegalStateException("Bluetooth disconnected ($status)")
      ready.completeExceptionally(error)
      pending?.result?.completeExceptionally(error)
      hello.completeExceptionally(error)
      connected = false
      gatt = null
      connection.close()
      disconnected()
    }

    override fun onMtuChanged(connection: BluetoothGatt, mtu: Int, status: Int) {
      if (connection != gatt) return
      // Subtracts the 3-byte ATT header and clamps the result: a granted 185 gives 182, capped to
      // 180; a granted 23 gives 20.
      if (status == BluetoothGatt.GATT_SUCCESS) mtuBytes = (mtu - 3).coerceIn(20, 180)
      complete(BleOperation.Kind.MTU, null, status)
    }

    override fun onServicesDiscovered(connection: BluetoothGatt, status: Int) {
      if (connection == gatt) complete(BleOperation.Kind.SERVICES, null, status)
    }

    override fun onServiceChanged(connection: BluetoothGatt) {
      if (connection != gatt) return
      serviceRevision.incrementAndGet()
      Log.d("MitarexBluetooth", "Services changed; discarding cached handles")
      hello.completeExceptionally(IllegalStateException("Bluetooth services changed"))
      // During open, connected is still false, so only the counter and the hello failure act; they
      // make the running attempt fail and retry.
      if (connected) {
        close()
        disconnected()
      }
    }

    @Deprecated("Used on Android before API 33")
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
      connection: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int
    ) {
      // On API 33 and later, the value-carrying overload handles reads, so this one acts only on
      // older releases to avoid completing twice.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && connection == gatt) {
        complete(BleOperation.Kind.READ, characteristic.uuid, status, characteristic.value ?: ByteArray(0))
      }
    }

    override fun onCharacteristicRead(
      connection: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray,
      status: Int
    ) {
      if (connection == gatt) complete(BleOperation.Kind.READ, characteristic.uuid, status, value)
    }

    override fun onCharacteristicWrite(
      connection: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int
    ) {
      if (connection == gatt) complete(BleOperation.Kind.WRITE, characteristic.uuid, status)
    }

    override fun onDescriptorWrite(
      connection: BluetoothGatt,
      descriptor: BluetoothGattDescriptor,
      status: Int
    ) {
      if (connection == gatt) complete(BleOperation.Kind.DESCRIPTOR, descriptor.uuid, status)
    }

    @Deprecated("Used on Android before API 33")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(
      connection: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic
    ) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && connection == gatt) notification(characteristic.value ?: ByteArray(0))
    }

    override fun onCharacteristicChanged(
      connection: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray
    ) {
      if (connection == gatt) notification(value)
    }
  }

  private fun notification(value: ByteArray) {
    try {
      // feed returns null until a full frame is collected; the lock applies feeds one at a time.
      val frame = synchronized(assembler) { assembler.feed(value) } ?: return
      val text = BleWire.decode(frame)
      val message = JSONObject(text)
      if (message.optString("type") == "hello") hello.complete(message)
      else receive(text)
    } catch (error: Exception) {
      // Fails the handshake while it is pending; once hello is complete, this has no effect and
      // bad messages are dropped.
      hello.completeExceptionally(error)
    }
  }

  private suspend fun operation(
    kind: BleOperation.Kind,
    id: UUID? = null,
    timeout: Long = 15_000,
    retryBusy: Boolean = false,
    start: (BluetoothGatt) -> Boolean
  ): ByteArray = operations.withLock {
    // Checked inside the lock, so a request queued behind another fails if the link closed
    // meanwhile.
    val device = gatt ?: throw IllegalStateException("Bluetooth connection closed")
    val current = BleOperation(kind, id)
    pending = current
    try {
      withTimeout(timeout) {
        // A busy stack refuses to start the request; retry until the timeout when allowed.
        while (!start(device)) {
          // A refused start is retried every 20 ms only when retryBusy is set and the system still
          // reports the device connected. The timeout bounds both the retries and the wait for the
          // callback.
          val busy = retryBusy && context.getSystemService(
            BluetoothManager::class.java
          ).getConnectionState(device.device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED

          if (!busy) {
            throw IllegalStateException("Bluetooth operation could not start")
          }
          delay(20)
        }
        current.result.await()
      }
    } finally {
      // The identity check keeps this request from clearing a slot it does not own.
      if (pending === current) pending = null
    }
  }

  /**
   * Looks up the handle on every call, so it follows the latest service discovery.
   */
  private fun characteristic(id: UUID): BluetoothGattCharacteristic =
    gatt?.getService(SERVICE)?.getCharacteristic(id)
      ?: throw IllegalStateException("The device does not provide the Mitarex Bluetooth service")

  /**
   * Returns only after connected is set; any failed check throws. Up to three attempts run, and an
   * attempt is retried only if services changed during it and the connection is still open.
   */
  @Throws(JSONException::class)
  suspend fun open(deviceAddress: String, pairing: Boolean, known: (String) -> Boolean, expectedPeer: String?) {
    address = deviceAddress
    val bluetooth = context.getSystemService(BluetoothManager::class.java).adapter
      ?: throw IllegalStateException("Bluetooth is unavailable")
    if (!bluetooth.isEnabled) throw IllegalStateException("Turn on Bluetooth")
    val remote = bluetooth.getRemoteDevice(address)
    gatt = remote.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    withTimeout(15_000) { ready.await() }

    repeat(3) { attempt ->
      val revision = serviceRevision.get()
      // A failed attempt leaves the previous deferred completed exceptionally, so each attempt
      // needs a new one.
      hello = CompletableDeferred()
      try {
        phase("services")
        operation(BleOperation.Kind.SERVICES) { it.discoverServices() }
        // A bonded device may be served from a stale cache: wait, and refresh the cache on the second try.
        if (gatt?.getService(SERVICE) == null &&
          remote.bondState == BluetoothDevice.BOND_BONDED && attempt < 2
        ) {
          // The first attempt only waits 1.5 s and the second also refreshes the cache. The third
          // continues and fails if the service is still missing.
          if (attempt == 1) refreshServiceCache()
          delay(1_500)
          return@repeat
        }
        phase("identity")
        val status = operation(BleOperation.Kind.READ, STATUS) {
          it.readCharacteristic(characteristic(STATUS))
        }
        // The UTF-8 JSON must have v equal to 1 and pairingMode present, and publicKey must decode
        // with SessionCrypto.unbase58.
        val identity = JSONObject(status.toString(Charsets.UTF_8))
        if (identity.getInt("v") != 1 || !identity.has("pairingMode")) {
          throw IllegalStateException("Update the device Bluetooth software")
        }
        peer = identity.getString("publicKey")
        runCatching { SessionCrypto.unbase58(peer) }.onFailure {
          throw IllegalStateException("Device identity is unavailable. Check device setup before pairing.")
        }
        if (!expectedPeer.isNullOrEmpty() && peer != expectedPeer)
          throw IllegalStateException("Selected Bluetooth device does not match this device")
        // An unknown peer is accepted only when the caller asked for pairing and the device
        // reports pairing mode.
        if (!known(peer) && !(pairing && identity.getBoolean("pairingMode")))
          throw IllegalStateException("Enable Bluetooth pairing with the Mitarex button or the comma device settings")

      val shouldPair = remote.bondState == BluetoothDevice.BOND_NONE && identity.getBoolean("pairingMode")
      if (shouldPair && !remote.createBond())
        throw IllegalStateException("Could not open the system Bluetooth pairing prompt")
      // When bonding is started or already under way, polls every 250 ms for up to 60 s and stops
      // early if the link closes.
      if (shouldPair || remote.bondState == BluetoothDevice.BOND_BONDING)
        withTimeout(60_000) {
          while (remote.bondState != BluetoothDevice.BOND_BONDED) {
            if (gatt == null) throw IllegalStateException("Bluetooth connection closed")
            delay(250)
          }
        }

      phase("link security")
      val secure = operation(BleOperation.Kind.READ, RX, 60_000) {
        it.readCharacteristic(characteristic(RX))
      }
      // The RX read must return exactly the single byte 1.
      if (!secure.contentEquals(byteArrayOf(1))) throw IllegalStateException("Invalid Bluetooth security status")
      if (revision != serviceRevision.get()) throw IllegalStateException("Bluetooth services changed")

      phase("MTU")
      operation(BleOperation.Kind.MTU) { it.requestMtu(185) }
      gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
      // Enables local routing of TX notifications; the CCC write below makes the device send them.
      check(gatt?.setCharacteristicNotification(characteristic(TX), true) == true)
      val descriptor = characteristic(TX).getDescriptor(CCC)
          ?: throw IllegalStateException("Bluetooth notification descriptor is missing")
      phase("notifications")
      operation(BleOperation.Kind.DESCRIPTOR, CCC, 60_000) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          it.writeDescriptor(
            descriptor,
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
          ) == BluetoothGatt.GATT_SUCCESS
        } else {
          @Suppress("DEPRECATION")
          descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
          @Suppress("DEPRECATION")
          it.writeDescriptor(descriptor)
        }
      }

      if (revision != serviceRevision.get()) throw IllegalStateException("Bluetooth services changed")
      phase("hello")

      // Advertises mtuBytes as the local frame limit. initial selects acknowledged writes with a
      // 60 s timeout.
      val localHello = JSONObject().put("type", "hello").put("v", 1)
        .put("maxFrameBytes", mtuBytes).toString()

      send(localHello, initial = true)

      val remoteHello = withTimeout(10_000) { hello.await() }
      // The peer must repeat version 1 and the same publicKey read from STATUS, and its lowercased
      // deviceType must be in the allowed set.
      if (remoteHello.getInt("v") != 1 || remoteHello.getString("publicKey") != peer ||
        remoteHello.getString("deviceType").lowercase() !in setOf("mitarex-v0", "tici", "tizi", "mici")
      ) throw IllegalStateException("Invalid Bluetooth device identity")
      if (revision != serviceRevision.get()) throw IllegalStateException("Bluetooth services changed")
      name = remoteHello.optString("name", "Mitarex v0")
      // Takes the smaller limit: mtuBytes 180 and a remote 100 give 100. Anything below 7 fails
      // require.
      val frame = minOf(mtuBytes, remoteHello.getInt("maxFrameBytes"))
      require(frame >= 7)
      frameBytes = frame
      connected = true
      phase("link ready")
      return
      } catch (error: Exception) {
        // Rethrows cancellation, a closed link, any failure without a services change and any
        // failure on the last attempt. Otherwise the next attempt rediscovers services.
        if (error is CancellationException || gatt == null || revision == serviceRevision.get() || attempt == 2) throw error
        phase("refresh services")
      }
    }
  }

  private fun refreshServiceCache() {
    val device = gatt ?: throw IllegalStateException("Bluetooth connection closed")
    // BluetoothGatt.refresh is hidden, so it is called reflectively to drop the cached services.
    val refreshed = runCatching {
      (BluetoothGatt::class.java.getMethod("refresh").invoke(device) as? Boolean) == true
    }.getOrDefault(false)
    // Fails open with a user-facing message if the hidden method is missing, throws or returns
    // false.
    if (!refreshed) throw IllegalStateException("Android has outdated Bluetooth services. Turn Bluetooth off and on, then retry.")
    Log.i("MitarexBluetooth", "Refreshing incomplete service cache")
  }

  /**
   * Writes each frame to RX in order, and each frame waits for its write callback before the next
   * is sent. Later messages use no-response writes with a 15 s timeout and retry while the stack
   * is busy.
   */
  suspend fun send(text: String, initial: Boolean = false) = writes.withLock {
    for (frame in BleFrames.encode(BleWire.encode(text), frameBytes)) {
      operation(BleOperation.Kind.WRITE, RX, if (initial) 60_000L else 15_000L, retryBusy = true) {
        val target = characteristic(RX)
        val type = if (initial) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          it.writeCharacteristic(target, frame, type) == BluetoothGatt.GATT_SUCCESS
        } else {
          // Older releases take the write type and value from the characteristic object itself.
          target.writeType = type
          @Suppress("DEPRECATION")
          target.value = frame
          @Suppress("DEPRECATION")
          it.writeCharacteristic(target)
        }
      }
    }
  }

  fun close() {
    connected = false
    val current = gatt
    // Clearing gatt first makes the resulting state callback ignored, so disconnected is not
    // invoked by this call.
    gatt = null
    pending?.result?.completeExceptionally(IllegalStateException("Bluetooth connection closed"))
    ready.cancel()
    hello.cancel()
    current?.disconnect()
    current?.close()
  }
}
