/*
 * Turns a location JSON object into checked coordinates and an optional heading normalized into
 * the range 0 to 360; json writes back only latitude and longitude.
 */
package ai.mitarex.app.core

import org.json.JSONObject

data class NavPoint(val latitude: Double, val longitude: Double, val heading: Double? = null) {
    fun json(): JSONObject = JSONObject().put("latitude", latitude).put("longitude", longitude)
    companion object {
        fun parse(value: JSONObject?): NavPoint? {
            value ?: return null
            val lat = value.optDouble("latitude")
            val lon = value.optDouble("longitude")
            // Missing keys read as NaN and fail here, and latitude is limited to within 85 degrees
            // of the equator.
            if (!lat.isFinite() || lat !in -85.0..85.0 || !lon.isFinite() || lon !in -180.0..180.0) return null
            val course = value.optDouble("bearingDeg")
            // Heading is only trusted when moving and the bearing is accurate enough.
            val heading = course.takeIf { it.isFinite() && value.optDouble("speed", 0.0) >= 1.0 &&
                    value.optDouble("bearingAccuracyDeg", 0.0) <= 45.0 }?.let { ((it % 360.0) + 360.0) % 360.0 }
            return NavPoint(lat, lon, heading)
        }
    }
}
