package ai.mitarex.app.core

import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

/**
 * Malformed JSON or a failing receive becomes an "error" event, not an exception. Cancellation is
 * rethrown.
 */
suspend fun DeviceSession.receiveBluetoothText(text: String) {
    try {
        receive(JSONObject(text), "bluetooth")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) { emit("error", JSONObject().put("message", error.message)); }
}
