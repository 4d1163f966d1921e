package ai.mitarex.app.start

import ai.mitarex.app.BackgroundConnectionService
import ai.mitarex.app.MainActivity
import android.content.pm.PackageManager
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the bridge runs in its web view, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    scripts += script
  }

  companion object {
    val scripts = mutableListOf<String>()
  }
}

/**
 * The web layer's part of the phone app, and no more: it launches MainActivity as Android does,
 * posts {"callbackId","pluginId","methodName","options"} to the bridge's androidBridge interface
 * as the web view does, and reads what the bridge sends back to the web view.
 * Needs RecordingWebView among the Robolectric shadows.
 */
class WebLayer {
  val controller = Robolectric.buildActivity(MainActivity::class.java)
  val activity: MainActivity get() = controller.get()
  private var callbacks = 0
  private var read = 0

  fun start(): WebLayer {
    RecordingWebView.scripts.clear()
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.6723.58" })
    controller.setup()
    return this
  }

  fun rotate() { controller.recreate() }

  private val started get() = activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

  /** The user leaves the app (paused and stopped) and comes back (restarted and resumed), as Android does. */
  fun background() { if (started) controller.pause().stop() }

  fun foreground() { if (!started) controller.restart().resume() }

  /** The system's night mode changes and Android delivers the configuration change to the activity. */
  fun dark(on: Boolean) {
    RuntimeEnvironment.setQualifiers(if (on) "+night" else "+notnight")
    controller.configurationChange()
  }

  fun stop() { background(); controller.destroy() }

  /** Runs the main looper for a while, its clock in step with the real one, so delays and I/O go on. */
  fun pump(milliseconds: Long = 10) {
    val end = System.nanoTime() + milliseconds * 1_000_000
    do {
      shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
      Thread.sleep(10)
    } while (System.nanoTime() < end)
  }

  fun post(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
    val id = "web${++callbacks}"
    val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge")
    handler.javaClass.getMethod("postMessage", String::class.java).invoke(handler,
      JSONObject().put("callbackId", id).put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString())
    return id
  }

  /** What the bridge sent to the web view since the last read: replies and events. */
  fun received(): List<JSONObject> {
    val scripts = RecordingWebView.scripts
    val fresh = scripts.subList(read, scripts.size).toList()
    read = scripts.size
    return fresh.mapNotNull { script ->
      Regex("""^window\.Capacitor\.fromNative\((.*)\)$""", RegexOption.DOT_MATCHES_ALL).find(script)?.let { JSONObject(it.groupValues[1]) }
    }
  }

  private val pending = mutableListOf<JSONObject>()

  /** Pumps the looper and runs started services, as Android would, until [condition] holds. */
  fun waitFor(what: String, condition: () -> Boolean) {
    repeat(1500) { if (condition()) return; pump(); runServices() }
    error("Timed out waiting for $what")
  }

  /** Posts a call and pumps the looper until its reply comes; other messages stay for [events]. */
  fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject(), timeout: Long = 20_000): JSONObject {
    val id = post(pluginId, methodName, options)
    val end = System.nanoTime() + timeout * 1_000_000
    while (System.nanoTime() < end) {
      pending += received()
      pending.firstOrNull { it.optString("callbackId") == id }?.let { pending.remove(it); return it }
      pump()
    }
    error("No reply to $pluginId.$methodName")
  }

  private var answered: Any? = null

  /** The user's answer to the permission prompt on screen. */
  fun answerPermission(allow: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered } ?: error("No permission prompt")
    answered = request
    if (allow) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    val results = IntArray(request.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
  }

  /** The user taps row [index] of the dialog on screen. */
  fun tap(index: Int) {
    val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: error("No dialog")
    check(index < (dialog.listView?.adapter?.count ?: 0)) { "No row $index" }
    shadowOf(dialog).clickOnItem(index)
  }

  /** The running BackgroundConnectionService, as Android runs what the app starts and stops. */
  var service: ServiceController<BackgroundConnectionService>? = null
    private set

  fun runServices() {
    val app = shadowOf(activity.application)
    while (true) {
      val intent = app.nextStartedService ?: break
      if (intent.component?.className != BackgroundConnectionService::class.java.name) continue
      val running = service ?: Robolectric.buildService(BackgroundConnectionService::class.java, intent).create().also { service = it }
      running.withIntent(intent).startCommand(0, 1)
      if (shadowOf(running.get()).isStoppedBySelf) { running.destroy(); service = null }
    }
    while (true) {
      val intent = app.nextStoppedService ?: break
      if (intent.component?.className == BackgroundConnectionService::class.java.name) { service?.destroy(); service = null }
    }
  }

  /** Messages that are not replies to call(): listener events. */
  fun events(): List<JSONObject> = (pending + received()).also { pending.clear() }
}
