/*
 * Checks that the activity's bridge registers the DeviceSession and Appearance plugins, and that
 * Appearance reports a non-dark system theme in the default test configuration.
 */
package ai.mitarex.app

import ai.mitarex.app.start.RecordingWebView
import ai.mitarex.app.start.WebLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
  @Test fun startsBridgeWithBothPlugins() {
    val web = WebLayer().start()
    assertNotNull(web.activity.bridge.getPlugin("DeviceSession"))
    assertNotNull(web.activity.bridge.getPlugin("Appearance"))
    val theme = web.call("Appearance", "getSystemTheme")
    assertEquals(false, theme.getJSONObject("data").getBoolean("dark"))
  }
}
