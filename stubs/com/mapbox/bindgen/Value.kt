// Stand-in for the Mapbox Maps SDK (not served by any registry here): a JSON-like value and the
// result type of its parser.
package com.mapbox.bindgen

import org.json.JSONTokener

class Expected<E, V>(val error: E?, val value: V?)

class Value(val contents: Any?) {
  override fun toString() = contents.toString()

  companion object {
    fun fromJson(json: String): Expected<String, Value> = try {
      val tokener = JSONTokener(json)
      val parsed = tokener.nextValue()
      require(tokener.nextClean() == 0.toChar()) { "Trailing text after JSON" }
      Expected(null, Value(parsed))
    } catch (error: Exception) {
      Expected(error.message ?: "Invalid JSON", null)
    }
  }
}
