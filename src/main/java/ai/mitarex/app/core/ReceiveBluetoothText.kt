package ai.mitarex.app.core

import org.json.JSONObject

/**
 * Malformed JSON or a failing receive becomes an "error" event, not an exception.
 */
suspend fun DeviceSession.receiveBluetoothText(text: String) {
    try {
        receive(JSONObject(text), "bluetooth")
    } catch (error: Exception) { emit("error", JSONObject().put("message", error.message)); }
}
