package ai.mitarex.app.core

import org.json.JSONObject

/** Relay and cloud addresses; an empty one keeps that service off. */
data class ServerUrls(val relay: String, val cloud: String) {
  fun json(): JSONObject = JSONObject().put("relay", relay).put("cloud", cloud)

  companion object {
    fun parse(value: JSONObject?): ServerUrls {
      fun read(key: String, default: String) = if (value == null || value.isNull(key)) default else value.getString(key)
      return ServerUrls(read("relay", "wss://relay.example"), read("cloud", "https://cloud.example"))
    }
  }
}
