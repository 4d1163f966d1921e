/*
 * Turns a device status JSON payload into an ordered list of notices for display. The started flag
 * from deviceState decides which sources are read: the selfdrive alert and onroad disabling events
 * apply only while started, and offroad alerts only while not started. Process failures,
 * calibration and update failures are checked in every case. Notices appear in the order the
 * checks run, and some later checks look at the notices already added.
 */
package ai.mitarex.app.core

import org.json.JSONArray
import org.json.JSONObject

/** Compact issue summary built from a device status payload. */
data class CarDeviceNotice(
    val id: String,
    val title: String,
    val detail: String,
    val error: Boolean = false,
    val urgent: Boolean = false,
) {
    companion object {
        /**
         * Returns an empty list for a null array and silently skips entries that are not JSON
         * objects.
         */
        private fun rows(array: JSONArray?): List<JSONObject> = buildList {
            if (array != null) for (i in 0 until array.length()) array.optJSONObject(i)?.let(::add)
        }

        // "Offroad_SomeAlertKey" -> "Some Alert Key"
        private fun title(value: String) = value.removePrefix("Offroad_").replace('_', ' ')
            .replace(Regex("([a-z])([A-Z])"), "$1 $2")
            .replaceFirstChar { it.uppercase() }

        fun from(payload: JSONObject?): List<CarDeviceNotice> {
            // Any payload without a services object yields no notices at all, not even the offroad
            // or update ones.
            payload ?: return emptyList()
            val services = payload.optJSONObject("services") ?: return emptyList()
            val started = services.optJSONObject("deviceState")?.optBoolean("started") == true
            val notices = mutableListOf<CarDeviceNotice>()

            val selfdrive = services.optJSONObject("selfdriveState")
            // optString gives an empty string for missing keys, so the blank filter is what drops
            // absent texts; listOfNotNull only removes them when selfdrive itself is null.
            val alert = listOfNotNull(
                selfdrive?.optString("alertText1"),
                selfdrive?.optString("alertText2"),
            ).filter { it.isNotBlank() }
            // For example, texts "Take Control" and "Steer Required" give a title of "Take
            // Control" and a detail of "Steer Required"; if both texts are blank, no notice is
            // added.
            if (started && alert.isNotEmpty() && selfdrive?.optString("alertSize") != "none") {
                notices += CarDeviceNotice(
                    id = "driving",
                    title = alert.first(),
                    detail = alert.drop(1).joinToString(" · "),
                    error = selfdrive?.optString("alertStatus") == "critical",
                    urgent = selfdrive?.optString("alertStatus") == "critical" || selfdrive?.optString("alertStatus") == "userPrompt",
                )
            }

            // A process counts as failed when shouldBeRunning is true but running is false; with
            // five failures, the detail lists only the first three names.
            val failedProcesses = rows(services.optJSONObject("managerState")?.optJSONArray("processes"))
                .filter { it.optBoolean("shouldBeRunning") && !it.optBoolean("running") }
                .map { it.optString("name") }
            if (failedProcesses.isNotEmpty()) {
                notices += CarDeviceNotice(
                    "processes",
                    "Openpilot error",
                    failedProcesses.take(3).joinToString(", "),
                    error = true,
                )
            }

            if (!started) {
                // Alerts are sorted by severity, highest first, and each one keeps its raw key as
                // its id, which the update check below relies on.
                rows(payload.optJSONArray("offroadAlerts"))
                    .sortedByDescending { it.optInt("severity") }
                    .forEach { alert ->
                        notices += CarDeviceNotice(
                            alert.optString("key"),
                            title(alert.optString("key")),
                            alert.optString("text"),
                            error = alert.optInt("severity") > 0,
                        )
                    }
            }

            if (started && notices.none { it.id == "driving" }) {
                // Picks the first event that was not user-disabled, whose name does not start with
                // "calibration", and that has any one of the four disable flags set.
                val disablingEvent = rows(services.optJSONArray("onroadEvents"))
                    .firstOrNull { event ->
                        !event.optBoolean("userDisable") && !event.optString("name").startsWith("calibration") &&
                            listOf("immediateDisable", "softDisable", "noEntry", "permanent").any(event::optBoolean)
                    }
                if (disablingEvent != null) notices += CarDeviceNotice(
                    "onroad",
                    "Openpilot unavailable",
                    title(disablingEvent.optString("name")),
                )
            }

            services.optJSONObject("extrinsicsCalibration")?.let { calibration ->
                val status = calibration.optString("calStatus")
                if (status.isNotBlank() && status != "calibrated") {
                    val percent = calibration.optDouble("calPerc")
                    notices += CarDeviceNotice(
                        "calibration",
                        if (status == "invalid") "Calibration error" else "Calibrating",
                        when {
                            status == "invalid" -> "Reset calibration before driving"
                            // optDouble yields NaN when calPerc is missing, so the else branch
                            // applies then; a value of 104.7 shows "100% complete".
                            percent.isFinite() -> "${percent.toInt().coerceIn(0, 100)}% complete"
                            else -> "Drive to complete calibration"
                        },
                        error = status == "invalid",
                    )
                }
            }

            // Falls back to params when there is no software object.
            val software = payload.optJSONObject("software") ?: payload.optJSONObject("params")
            // An offroad alert with the key Offroad_UpdateFailed already covers this case, so the
            // update notice is skipped to avoid a duplicate.
            if ((software?.optInt("UpdateFailedCount") ?: 0) > 0 && notices.none { it.id == "Offroad_UpdateFailed" }) {
                notices += CarDeviceNotice(
                    "update",
                    "Software update failed",
                    "Open Software on your phone for details",
                    error = true,
                )
            }
            return notices
        }
    }
}
