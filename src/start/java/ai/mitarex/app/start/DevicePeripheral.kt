package ai.mitarex.app.start

import ai.mitarex.app.core.BleLink
import ai.mitarex.stubs.DeviceStandIn
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * The radio between the app and the device stand-in's Bluetooth LE side: a shadow of BluetoothGatt
 * (Robolectric's own has no peripheral) that offers the device's GATT service and hands reads,
 * writes and TX notifications to [DeviceStandIn], answering through the app's callback later, on
 * the main looper, as the Bluetooth stack does. Register it among the Robolectric shadows.
 */
@Implements(BluetoothGatt::class)
class DevicePeripheral : ShadowBluetoothGatt() {
  @RealObject private lateinit var gatt: BluetoothGatt
  private var app: BluetoothGattCallback? = null
  private val main = Handler(Looper.getMainLooper())
  private val device get() = devices[gatt.device.address]
  private val service = BluetoothGattService(BleLink.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
    addCharacteristic(BluetoothGattCharacteristic(BleLink.STATUS, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ))
    addCharacteristic(BluetoothGattCharacteristic(BleLink.RX, BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
      BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE))
    addCharacteristic(BluetoothGattCharacteristic(BleLink.TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
      addDescriptor(BluetoothGattDescriptor(BleLink.CCC, BluetoothGattDescriptor.PERMISSION_WRITE))
    })
  }

  private fun later(block: BluetoothGattCallback.() -> Unit) { main.post { app?.block() } }

  override fun setGattCallback(callback: BluetoothGattCallback?) {
    super.setGattCallback(null)
    app = callback
    links += this
    if (device == null) return later { onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) }
    addDiscoverableService(service)
    later { onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
  }

  @Implementation override fun discoverServices(): Boolean {
    super.discoverServices()
    later { onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS) }
    return true
  }

  @Implementation override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
    val peripheral = device ?: return false
    val value = when (characteristic.uuid) {
      BleLink.STATUS -> peripheral.bleStatus()
      BleLink.RX -> peripheral.bleSecurity("phone", gatt.device.bondState == BluetoothDevice.BOND_BONDED)
      else -> return false
    }
    later { onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS) }
    return true
  }

  @Implementation override fun requestMtu(mtu: Int): Boolean {
    later { onMtuChanged(gatt, minOf(mtu, 185), BluetoothGatt.GATT_SUCCESS) }
    return true
  }

  @Implementation override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean) =
    characteristic.uuid == BleLink.TX

  @Implementation override fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int {
    val tx = service.getCharacteristic(BleLink.TX)
    device?.bleConnected { frame -> later { onCharacteristicChanged(gatt, tx, frame) } }
    later { onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS) }
    return BluetoothGatt.GATT_SUCCESS
  }

  @Implementation override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
    val peripheral = device ?: return BluetoothGatt.GATT_FAILURE
    peripheral.bleWrite(value.copyOf())
    later { onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS) }
    return BluetoothGatt.GATT_SUCCESS
  }

  @Implementation override fun requestConnectionPriority(priority: Int) = true

  @Implementation override fun disconnect() {
    super.disconnect()
    device?.bleDisconnected()
  }

  @Implementation override fun close() {
    super.close()
    links -= this
  }

  companion object {
    /** The device stand-ins in radio range, by address. */
    val devices = java.util.concurrent.ConcurrentHashMap<String, DeviceStandIn>()
    private val links = mutableSetOf<DevicePeripheral>()

    /**
     * Puts the device in range: the adapter is on, the device's advertisement reaches scans from
     * [context], and the system pairing prompt for it is approved when the app asks to bond.
     */
    fun advertise(device: DeviceStandIn, context: Context) {
      devices[device.bleAddress] = device
      val adapter = context.getSystemService(BluetoothManager::class.java).adapter
      shadowOf(adapter).setEnabled(true)
      shadowOf(adapter.getRemoteDevice(device.bleAddress)).setCreatedBond(true)
      // A device in pairing mode advertises the pairing service, otherwise its own service.
      val service = if (device.pairingMode) BleLink.PAIRING else BleLink.SERVICE
      val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
      val name = device.name.toByteArray()
      val record = byteArrayOf(17, 0x07) + uuid + byteArrayOf((name.size + 1).toByte(), 0x09) + name
      shadowOf(adapter.bluetoothLeScanner).addScanResult(
        ScanResult(adapter.getRemoteDevice(device.bleAddress), ScanRecord.parseFromBytes(record), -50, System.nanoTime()))
    }

    /** The device goes out of range: the link drops as the stack reports it. */
    fun drop(device: DeviceStandIn) {
      devices.remove(device.bleAddress)
      device.bleDisconnected()
      links.filter { it.gatt.device.address == device.bleAddress }.forEach { link ->
        link.later { onConnectionStateChange(link.gatt, 8, BluetoothProfile.STATE_DISCONNECTED) }
      }
    }
  }
}
