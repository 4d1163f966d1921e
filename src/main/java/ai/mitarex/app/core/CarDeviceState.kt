/*
 * Builds a display summary of a car-mounted device from one telemetry event and a link-status
 * object. `from` reads the event's payload only while Bluetooth or internet is up and
 * `CarNavigationState.from(event)` reports it fresh. Otherwise every derived field falls back to
 * null or a placeholder label. Speed and cruise come from the `carState` block, which is used only
 * when the device reports `started` and `canValid`. `isMetric` chooses the units for both. Health
 * stats are formatted by the shared `addStat` helper.
 */
package ai.mitarex.app.core

import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

internal data class CarDeviceState(
    val connected: Boolean,
    val connection: String,
    val ignition: String,
    val software: String,
    val health: String,
    val gpu: Boolean?,
    val notices: List<CarDeviceNotice>,
    val metric: Boolean?,
    val speed: Int?,
    val cruise: Int?
) {
    /**
     * Maps the tri-state `gpu` to a label, so a missing or non-boolean `chestnutPresent` reads as
     * unavailable, not disconnected.
     */
    val gpuLabel: String
        get() = when (gpu) {
            true -> "big GPU connected"
            false -> "big GPU disconnected"
            null -> "big GPU unavailable"
        }

    companion object {
        fun from(event: JSONObject?, connection: JSONObject): CarDeviceState {
            val bluetooth = connection.optBoolean("bluetooth")
            val internet = connection.optBoolean("internet")
            val connected = bluetooth || internet
            val connectionLabel = when {
                bluetooth && internet -> "Bluetooth + Internet"
                bluetooth -> "Bluetooth"
                internet -> "Internet"
                else -> "Disconnected"
            }
            // The payload is dropped unless the link is up and the event is fresh, so stale or
            // offline data shows nothing.
            val payload = event?.optJSONObject("payload")?.takeIf {
                event != null &&
                    connected &&
                    CarNavigationState.from(event).fresh
            }
            val services = payload?.optJSONObject("services")
            val deviceState = services?.optJSONObject("deviceState")
            val peripheralState = services?.optJSONObject("peripheralState")
            val isMetric = parseFlag(
                payload?.optJSONObject("params"), "IsMetric"
            )
            val carState = services
                ?.optJSONObject("carState")
                ?.takeIf {
                    deviceState != null &&
                        deviceState.optBoolean("started") &&
                        it.optBoolean("canValid")
                }
            val rawCarSpeed = carState?.optDouble("vEgoCluster")
            // Prefers `vEgoCluster` when it is finite and positive, and otherwise falls back to
            // `vEgo`.
            val carSpeed = rawCarSpeed?.takeIf {
                it.isFinite() && it > 0
            } ?: carState?.optDouble("vEgo")
            // An explicit `started == false` forces 0. Otherwise speed in m/s is scaled to km/h
            // (×3.6), or to mph (×2.236936) only when `isMetric` is false. For example, 10 m/s
            // gives 36 km/h or 22 mph.
            val speed = when {
                deviceState?.opt("started") == false -> 0
                carSpeed == null || !carSpeed.isFinite() -> null
                else -> (
                    carSpeed.coerceAtLeast(0.0) *
                        if (isMetric != false) 3.6 else 2.236936
                    ).roundToInt()
            }
            val selfdriveState = services?.optJSONObject("selfdriveState")
            val engaged = selfdriveState?.optBoolean("enabled") == true
            // Cruise is shown only while engaged and for values in the open range 0..255. It is
            // converted only for imperial display, so 100 becomes 62.
            val cruise = carState?.optDouble("vCruiseCluster")?.let { value ->
                if (!engaged || !value.isFinite() || value <= 0 || value >= 255) null
                else {
                    val conversion = if (isMetric != false) 1.0 else 0.621371
                    (value * conversion).roundToInt()
                }
            }
            val version = payload?.optJSONObject("version")
            // Joins version and branch, skipping blank ones. For example, both present gives "x ·
            // y".
            val software = listOfNotNull(
                version?.optString("version"),
                version?.optString("branch")
            ).filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { "Unavailable" }
            val health = buildList {
                // Voltage arrives in thousandths of a volt, so 12300 becomes "12.3 V".
                val voltage = peripheralState
                    ?.optDouble("voltage")
                    ?.div(1000.0)
                addStat(voltage, " V")
                // `optDouble` yields NaN for missing keys, so `firstOrNull` is what picks the
                // first finite positive draw. Voltage × current / 1e6 is the last resort.
                val power = listOf(
                    deviceState?.optDouble("somPowerDrawW"),
                    deviceState?.optDouble("powerDrawW"),
                    peripheralState?.let {
                        it.optDouble("voltage") *
                            it.optDouble("current") / 1_000_000.0
                    }
                ).mapNotNull { it }
                    .firstOrNull { it.isFinite() && it > 0 }
                addStat(power, " W")
                // The hottest finite positive reading across the CPU and GPU arrays and memory is
                // reported.
                val temperatures = buildList {
                    listOf("cpuTempC", "gpuTempC").forEach { key ->
                        deviceState?.optJSONArray(key)?.let { array ->
                            repeat(array.length()) {
                                add(array.optDouble(it))
                            }
                        }
                    }
                    deviceState?.optDouble("memoryTempC")?.let { add(it) }
                }.filter { it.isFinite() && it > 0 }
                addStat(temperatures.maxOrNull(), "°C")
            }.joinToString(" · ").ifEmpty { "Unavailable" }
            // "Waiting" covers both a missing `deviceState` and one without a `started` key.
            val ignition = when {
                deviceState?.has("started") != true ->
                    "Waiting for device status"
                deviceState.optBoolean("started") -> "Ignition on"
                else -> "Ignition off"
            }
            val gpu = deviceState?.opt("chestnutPresent") as? Boolean
            val notices = CarDeviceNotice.from(payload)
            return CarDeviceState(
                connected, connectionLabel, ignition, software,
                health, gpu, notices, isMetric, speed, cruise
            )
        }

        /**
         * Accepts booleans, 1/0 or "1"/"0". Anything else, including absence, gives null, and
         * callers treat null as metric.
         */
        private fun parseFlag(params: JSONObject?, key: String): Boolean? =
            when (val value = params?.opt(key)) {
                true, 1, "1" -> true
                false, 0, "0" -> false
                else -> null
            }

        private fun MutableList<String>.addStat(
            value: Double?,
            unit: String
        ) {
            // Skips null, NaN, infinite, zero and negative values. `Locale.US` keeps the decimal
            // point a dot.
            if (value != null && value.isFinite() && value > 0) {
                add(String.format(Locale.US, "%.1f%s", value, unit))
            }
        }
    }
}
