/*
 * Pins down how the car screens read device state from liveState-like events. CarNavigationState
 * covers freshness, when guidance shows and how old a position fix may be. CarDeviceState covers
 * speed and cruise units and the link label, and CarDeviceNotice covers ordering and urgency.
 * CarCameraUpdates covers frame delays, and CarMapViewport covers panning along the bearing and
 * zooming about a focus. Each test builds its input with the event helper and compares derived
 * fields with fixed numbers around the fixed clock now.
 */
package ai.mitarex.app.core

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CarRulesTest {
  /**
   * A fixed clock in milliseconds, so freshness boundaries can be tested to the exact millisecond.
   */
  private val now = 1_000_000L

  /**
   * Gives the shape the Car readers take: receivedAt next to a payload. The extra fields are
   * copied first, so the services and params given here replace any in extra.
   */
  private fun event(services: JSONObject, params: JSONObject = JSONObject(), receivedAt: Long = now - 1_000, extra: JSONObject = JSONObject()) =
    JSONObject().put("receivedAt", receivedAt).put("payload", JSONObject(extra.toString()).put("services", services).put("params", params))

  private val destination = JSONObject().put("NavDestination", JSONObject().put("latitude", 52.5).put("longitude", 13.4))
  private val instruction = JSONObject().put("maneuverPrimaryText", "Turn").put("maneuverDistance", 100).put("distanceRemaining", 900).put("timeRemaining", 60)

  @Test fun navigationStateIsFreshForFiveSecondsAndGuidesOnlyWhenStarted() {
    // The fix is stamped exactly now, so it counts as current.
    val driving = JSONObject().put("deviceState", JSONObject().put("started", true)).put("navInstruction", instruction)
      .put("gpsLocation", JSONObject().put("hasFix", true).put("latitude", 52.4).put("longitude", 13.3).put("unixTimestampMillis", now))
    val state = CarNavigationState.from(event(driving, destination), now)
    assertTrue(state.fresh && state.started)
    assertNotNull(state.instruction)
    assertEquals(52.4, state.position!!.latitude, 0.0)
    // An event received 5000 ms ago is stale but one received 4999 ms ago is fresh, so the window
    // is strictly under five seconds.
    assertFalse(CarNavigationState.from(event(driving, destination, receivedAt = now - 5_000), now).fresh)
    assertTrue(CarNavigationState.from(event(driving, destination, receivedAt = now - 4_999), now).fresh)
    // With no NavDestination there is no instruction, even though the device has started and sends
    // navInstruction.
    assertNull(CarNavigationState.from(event(driving, JSONObject()), now).instruction)
    // The same services with started set to false must also give no instruction.
    val parked = CarNavigationState.from(event(JSONObject(driving.toString()).put("deviceState", JSONObject().put("started", false)), destination), now)
    assertNull(parked.instruction)
    // IsMetric given as the string "0" reads as not metric.
    assertFalse(CarNavigationState.from(event(driving, JSONObject().put("IsMetric", "0")), now).metric)
    val staleFix = JSONObject(driving.toString()).put("gpsLocation", driving.getJSONObject("gpsLocation").put("unixTimestampMillis", now - 10_000))
    // A fix stamped 10 s before now gives no position.
    assertNull(CarNavigationState.from(event(staleFix, destination), now).position)
  }

  @Test fun deviceStateConvertsSpeedAndCruiseAndNeedsALink() {
    // vEgo is 10 m/s and the cruise setting is 100; IsMetric is absent, so metric units are
    // expected.
    val services = JSONObject().put("deviceState", JSONObject().put("started", true))
      .put("carState", JSONObject().put("canValid", true).put("vEgo", 10.0).put("vCruiseCluster", 100.0))
      .put("selfdriveState", JSONObject().put("enabled", true))
    val link = JSONObject().put("bluetooth", true).put("internet", true)
    // CarDeviceState.from takes no clock argument, so these events are stamped with the current
    // wall time.
    val metric = CarDeviceState.from(event(services, receivedAt = System.currentTimeMillis()), link)
    // 10 m/s × 3.6 gives 36 km/h, and cruise 100 shows unchanged. A link with both bluetooth and
    // internet set is named by both.
    assertEquals(36, metric.speed); assertEquals(100, metric.cruise); assertEquals("Bluetooth + Internet", metric.connection)
    val imperial = CarDeviceState.from(event(services, JSONObject().put("IsMetric", 0), System.currentTimeMillis()), link)
    // In imperial units, 10 m/s is 22.37 mph, which shows as 22, and cruise 100 becomes 62 (100
    // km/h is 62.1 mph).
    assertEquals(22, imperial.speed); assertEquals(62, imperial.cruise)
    val disengaged = JSONObject(services.toString()).put("selfdriveState", JSONObject().put("enabled", false))
    // With selfdrive not enabled, no cruise speed is shown.
    assertNull(CarDeviceState.from(event(disengaged, receivedAt = System.currentTimeMillis()), link).cruise)
    // An empty link object reads as disconnected. Speed is then hidden and the ignition text
    // waits, even though the event has state.
    val offline = CarDeviceState.from(event(services, receivedAt = System.currentTimeMillis()), JSONObject())
    assertEquals("Disconnected", offline.connection); assertNull(offline.speed); assertEquals("Waiting for device status", offline.ignition)
  }

  @Test fun noticesComeInOrderAndOnlyDrivingAlertsAreUrgent() {
    val alerts = JSONArray().put(JSONObject().put("key", "Offroad_LowSpace").put("text", "a").put("severity", 0))
      .put(JSONObject().put("key", "Offroad_TemperatureTooHigh").put("text", "b").put("severity", 1))
    val parked = CarDeviceNotice.from(JSONObject().put("offroadAlerts", alerts).put("services", JSONObject().put("deviceState", JSONObject().put("started", false))))
    // The severity-1 alert is expected first although it was listed second. Titles come from the
    // key, as the alert texts here are just "a" and "b".
    assertEquals(listOf("Temperature Too High", "Low Space"), parked.map { it.title })
    // While parked, no notice is urgent.
    assertFalse(parked.any { it.urgent })
    val driving = CarDeviceNotice.from(JSONObject().put("offroadAlerts", alerts).put("services", JSONObject()
      .put("deviceState", JSONObject().put("started", true))
      .put("selfdriveState", JSONObject().put("alertText1", "Take Control").put("alertText2", "Now").put("alertStatus", "userPrompt"))
      .put("extrinsicsCalibration", JSONObject().put("calStatus", "uncalibrated").put("calPerc", 140))))
    // While started, the selfdrive alert and the calibration status are the only notices, so the
    // offroad alerts are left out.
    assertEquals(listOf("driving", "calibration"), driving.map { it.id })
    // alertStatus userPrompt makes the driving notice urgent but not an error.
    assertTrue(driving[0].urgent && !driving[0].error)
    // calPerc 140 is shown capped at 100%.
    assertEquals("100% complete", driving[1].detail)
  }

  @Test fun cameraUpdatesWaitForTheFirstTransition() {
    val updates = CarCameraUpdates()
    // Before initialization the delay is expected to be 0.
    assertEquals(0L, updates.next("a", 0, initialized = false))
    updates.reset()
    // After reset, the first initialized call for a key gives 1000 ms.
    assertEquals(1_000L, updates.next("a", 0, initialized = true))
    // For a new key "b", time 500 gives null, 1000 gives 850, and a later 2000 gives null again.
    assertNull(updates.next("b", 500, initialized = true))
    assertEquals(850L, updates.next("b", 1_000, initialized = true))
    assertNull(updates.next("b", 2_000, initialized = true))
    updates.invalidate()
    // invalidate makes the next call behave like the first one after reset.
    assertEquals(1_000L, updates.next("b", 2_000, initialized = true))
  }

  @Test fun viewportPansAlongTheBearingAndScalesAboutTheFocus() {
    val viewport = CarMapViewport()
    // Panning with no center does nothing, and the center stays null.
    viewport.pan(10.0, 10.0)
    assertNull(viewport.center)
    viewport.center = NavPoint(0.0, 0.0)
    viewport.pan(256.0, 0.0)
    // At zoom 14 the world is 512 × 2^14 = 8,388,608 pixels across 360°. A 256-pixel pan with
    // bearing 0 therefore moves the longitude east by about 0.010986°.
    assertEquals(256.0 / (512 * Math.pow(2.0, 14.0)) * 360, viewport.center!!.longitude, 1e-9)
    viewport.center = NavPoint(0.0, 0.0); viewport.bearing = 90.0
    // With bearing 90, the same screen pan moves the center north and leaves its longitude
    // unchanged.
    viewport.pan(256.0, 0.0)
    assertTrue(viewport.center!!.latitude > 0); assertEquals(0.0, viewport.center!!.longitude, 1e-9)

    viewport.bearing = 0.0; viewport.center = NavPoint(10.0, 20.0)
    // The focus point lies 100 world pixels right of and 50 below the center.
    val (focusX, focusY) = viewport.world(NavPoint(10.0, 20.0)).let { (x, y) -> x + 100 to y + 50 }
    val world = 512.0 * Math.pow(2.0, viewport.zoom)
    // The inverse Web Mercator formulas turn the focus pixel back into a point: latitude is
    // atan(sinh(π(1 − 2y/W))) and longitude is x/W·360 − 180.
    val focus = NavPoint(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * focusY / world)))), focusX / world * 360 - 180)
    viewport.scale(100.0, 50.0, 2.0)
    // A factor of 2 is expected to add exactly one zoom level, from 14 to 15.
    assertEquals(15.0, viewport.zoom, 0.0)
    val (afterX, afterY) = viewport.world(focus)
    val (centerX, centerY) = viewport.world(viewport.center!!)
    // After zooming, the focus point keeps its 100 by 50 pixel offset from the center, so the
    // scaling is about the focus.
    assertEquals(100.0, afterX - centerX, 1e-6); assertEquals(50.0, afterY - centerY, 1e-6)
    viewport.scale(0.0, 0.0, 1e9)
    // A huge factor stops at zoom 18.
    assertEquals(18.0, viewport.zoom, 0.0)
  }
}
