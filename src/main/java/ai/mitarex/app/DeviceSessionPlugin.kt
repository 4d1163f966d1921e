/*
 * Bridges a web layer to a shared DeviceSession. Each plugin method reads its arguments, checks
 * the caller's identity key, runs the session operation on the session's coroutine scope, and
 * resolves or rejects the call with the JSON result. Session events reach web listeners through a
 * sink that is installed on load and removed on destroy. Bluetooth first obtains the runtime
 * permission for the Android version. It then either reconnects to an address saved in the session
 * snapshot or opens a picker fed by a filtered BLE scan, whose callbacks, timeout and dismissal
 * share one settled flag.
 */
package ai.mitarex.app

import ai.mitarex.app.core.BleLink
import ai.mitarex.app.core.DeviceSession
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Base64
import android.widget.ArrayAdapter
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The alias "bluetooth" covers Android 12 (S) and later, and "legacyBluetooth" covers earlier
 * versions; connectBluetooth and bluetoothPermission choose between them with the same SDK test.
 */
@CapacitorPlugin(name = "DeviceSession", permissions = [Permission(alias = "bluetooth", strings = ["android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"]), Permission(alias = "legacyBluetooth", strings = ["android.permission.ACCESS_FINE_LOCATION"])])
class DeviceSessionPlugin : Plugin() {
    /**
     * Assigned in load, which every plugin method assumes has already run.
     */
    private lateinit var session: DeviceSession
    /**
     * Non-null only while a picker dialog is open, which blocks a second picker.
     */
    private var picker: AlertDialog? = null
    /**
     * Sets itself to null when invoked, so selection, dismissal, the timeout and destroy can all
     * call it and the scan is stopped once.
     */
    private var stopScan: (() -> Unit)? = null
    /**
     * Kept so handleOnDestroy can tell whether the session listener is still this plugin's.
     */
    private var eventSink: ((JSONObject) -> Unit)? = null

    override fun load() {
        session = DeviceSession.get(context)
        // Each session event is re-parsed into a JSObject and emitted under the event name
        // "session".
        eventSink = { notifyListeners("session", JSObject(it.toString())) }
        session.listener = eventSink
    }

    /**
     * A null result resolves with no data. Any Exception, including identity mismatches, rejects
     * with its message or a fixed fallback.
     */
    private fun run(call: PluginCall, operation: suspend () -> JSONObject?) {
        session.scope.launch {
            try {
                operation()?.let { call.resolve(JSObject(it.toString())) } ?: call.resolve()
            } catch (error: Exception) {
                call.reject(error.message ?: "Device session operation failed")
            }
        }
    }

    // Rejects calls made by a web layer that still holds an outdated identity key.
    private fun checkIdentity(call: PluginCall) {
        if (call.getString("identity") != session.publicKey) throw IllegalStateException("The app identity changed. Reload this screen.")
    }

    @PluginMethod
    fun hasIdentity(call: PluginCall) = run(call) { JSONObject().put("exists", session.hasIdentity()) }

    @PluginMethod
    fun initialize(call: PluginCall) = run(call) { session.initialize(call.getBoolean("reset", false) == true, call.getObject("serverUrls")) }

    @PluginMethod
    fun snapshot(call: PluginCall) = run(call) { checkIdentity(call); session.snapshot() }

    @PluginMethod
    fun configure(call: PluginCall) = run(call) { checkIdentity(call); session.configure(call.getObject("options") ?: JSONObject()); null }

    @PluginMethod
    fun persist(call: PluginCall) = run(call) { checkIdentity(call); session.updatePeers(call.getObject("peers") ?: JSONObject()); null }

    @PluginMethod
    fun connect(call: PluginCall) = run(call) { checkIdentity(call); session.connect(call.getString("url") ?: "wss://relay.example"); null }

    @PluginMethod
    fun relayRoom(call: PluginCall) = run(call) {
        checkIdentity(call)
        val peer = call.getString("peer") ?: throw IllegalStateException("Room identity is required")
        // close=true closes the room. Otherwise the room is opened with an optional invitation and
        // a handoff flag that defaults to false.
        if (call.getBoolean("close") == true) session.closeRelayRoom(peer)
        else session.openRelayRoom(peer, call.getString("invitation"), call.getBoolean("handoff") == true)
        null
    }

    @PluginMethod
    fun send(call: PluginCall) = run(call) {
        checkIdentity(call)
        JSONObject().put("sent", session.send(call.getString("peer") ?: "", call.getString("text") ?: "", call.getString("preferred")))
    }

    @PluginMethod
    fun request(call: PluginCall) = run(call) {
        checkIdentity(call)
        // params is taken raw from the call data, so any JSON type passes through. The timeout
        // defaults to 10000 and is widened to Long.
        val result = session.call(call.getString("peer") ?: "", call.getString("method") ?: "", call.data.opt("params"), call.getInt("timeout", 10000)!!.toLong())
        // A null result becomes JSONObject.NULL, so the "result" key is always present.
        JSONObject().put("result", result ?: JSONObject.NULL)
    }

    @PluginMethod
    fun authenticatedRequest(call: PluginCall) = run(call) {
        checkIdentity(call)
        session.authenticatedRequest(call.getString("service") ?: "", call.getString("path") ?: "", call.getString("method") ?: "GET", call.getString("body"))
    }

    @PluginMethod
    fun unwrapRecordingKey(call: PluginCall) = run(call) {
        checkIdentity(call)
        val document = call.getObject("document") ?: JSONObject()
        // NO_WRAP keeps the encoded key free of line breaks.
        JSONObject().put("key", Base64.encodeToString(session.unwrapRecordingKey(document, call.getString("keyId") ?: ""), Base64.NO_WRAP))
    }

    @PluginMethod
    fun pair(call: PluginCall) = run(call) {
        checkIdentity(call)
        JSONObject().put("peer", session.pair(call.getString("token") ?: ""))
    }

    @PluginMethod
    fun cancelPair(call: PluginCall) = run(call) { checkIdentity(call); session.cancelPair(call.getString("peer") ?: ""); null }

    @PluginMethod
    fun forget(call: PluginCall) = run(call) { checkIdentity(call); session.forget(call.getString("peer") ?: ""); null }

    @PluginMethod
    fun close(call: PluginCall) = run(call) { checkIdentity(call); session.close(call.getString("kind")); null }

    @PluginMethod
    fun connectBluetooth(call: PluginCall) {
        val alias = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "bluetooth" else "legacyBluetooth"
        if (getPermissionState(alias) != PermissionState.GRANTED) {
            // After the user answers, Capacitor invokes bluetoothPermission with the same call.
            requestPermissionForAlias(alias, call, "bluetoothPermission")
            return
        }
        bluetoothPermission(call)
    }

    @PermissionCallback
    private fun bluetoothPermission(call: PluginCall) {
        val alias = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "bluetooth" else "legacyBluetooth"
        // Checked again because the callback runs after the request whether or not it was granted.
        if (getPermissionState(alias) != PermissionState.GRANTED) {
            call.reject("Allow Nearby devices permission to connect Bluetooth.")
            return
        }
        // Runs on the UI thread because the picker builds and shows a dialog. Throws from
        // checkIdentity or pick land in this catch and reject the call.
        activity.runOnUiThread {
            try {
                checkIdentity(call)
                if (call.getBoolean("pick", false) == true) {
                    pick(call)
                    return@runOnUiThread
                }
                // Looks up the address keyed by peer. A missing peer yields an empty string and
                // the error below. A snapshot without bluetoothDevices throws and is rejected.
                val address = session.snapshot().getJSONObject("bluetoothDevices").optString(call.getString("peer") ?: "")
                if (address.isEmpty()) throw IllegalStateException("No saved Bluetooth device. Select it again.")
                connectAddress(call, address)
            } catch (error: Exception) {
                call.reject(error.message ?: "Bluetooth failed")
            }
        }
    }

    private fun connectAddress(call: PluginCall, address: String) {
        run(call) {
            checkIdentity(call)
            session.connectBluetooth(address, call.getString("peer"), call.getBoolean("startPairing", false) == true)
        }
    }

    private fun pick(call: PluginCall) {
        if (picker != null) throw IllegalStateException("The Bluetooth picker is already open")
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        if (adapter == null || !adapter.isEnabled) throw IllegalStateException("Turn on Bluetooth")
        val scanner = adapter.bluetoothLeScanner ?: throw IllegalStateException("Bluetooth scanning is unavailable")
        val pairing = call.getBoolean("startPairing", false) == true
        // A pairing scan accepts only the pairing UUID. Otherwise, devices advertising either the
        // service or the pairing UUID are listed.
        val identifiers = if (pairing) listOf(BleLink.PAIRING) else listOf(BleLink.SERVICE, BleLink.PAIRING)
        // devices and labels grow together, so the list index a user taps selects devices[index].
        val devices = mutableListOf<String>()
        val labels = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1)
        val handler = Handler(Looper.getMainLooper())
        // Set once the call has been answered, so it is resolved or rejected only once.
        var settled = false
        lateinit var dialog: AlertDialog
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Posted to the main looper so that settled, devices, labels and the dialog are
                // only touched on one thread.
                handler.post {
                    val advertised = result.scanRecord?.serviceUuids ?: return@post
                    if (advertised.none { identifiers.contains(it.uuid) }) return@post
                    val address = result.device.address
                    // Ignores results after the call is settled or the dialog is gone, and lists
                    // each address once.
                    if (!settled && dialog.isShowing && !devices.contains(address)) {
                        devices += address
                        labels.add(result.scanRecord?.deviceName ?: result.device.name ?: "Lumo device")
                        labels.notifyDataSetChanged()
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                handler.post {
                    if (settled) return@post
                    // Marked before dismiss so the dismiss listener does not reject a second time.
                    settled = true
                    call.reject("Bluetooth scan failed ($errorCode)")
                    dialog.dismiss()
                }
            }
        }
        stopScan = {
            scanner.stopScan(scanCallback)
            handler.removeCallbacksAndMessages(null)
            stopScan = null
        }
        dialog = AlertDialog.Builder(activity)
            .setTitle("Select your Lumo device")
            .setAdapter(labels) { _, index ->
                settled = true
                stopScan?.invoke()
                connectAddress(call, devices[index])
            }
            .setNegativeButton("Cancel") { _, _ -> }
            .create()
        picker = dialog
        // Runs for every kind of close: cancel, back, selection, scan failure, failed start or
        // destroy.
        dialog.setOnDismissListener {
            picker = null
            stopScan?.invoke()
            if (!settled) {
                settled = true
                call.reject("Bluetooth selection cancelled")
            }
        }
        // Shown before scanning starts, so dialog is assigned and showing by the time scan results
        // check it.
        dialog.show()
        try {
            val filters = identifiers.map { ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build() }
            scanner.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
        } catch (error: Exception) {
            // Marks the call settled so the dismiss listener stays silent; the rethrown error is
            // rejected once by bluetoothPermission's catch.
            settled = true
            dialog.dismiss()
            throw error
        }
        // After 20 s the scan stops but the dialog stays open with any devices found. The call
        // remains pending until the user picks or cancels.
        handler.postDelayed({
            stopScan?.invoke()
            if (devices.isEmpty()) dialog.setTitle(if (pairing) "No device in pairing mode. Enable pairing and try again." else "No saved device found. Check device power.")
        }, 20000)
    }

    override fun handleOnDestroy() {
        picker?.dismiss()
        stopScan?.invoke()
        // Clears the listener only if it is still this plugin's sink, leaving any listener
        // installed since then in place.
        if (session.listener === eventSink) session.listener = null
    }
}
