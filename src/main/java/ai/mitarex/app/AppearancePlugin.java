/*
 * Reports to the web layer whether the system is in night mode, both when asked through
 * getSystemTheme and as a "change" event sent on every configuration change and resume, all built
 * by appearance().
 */
package ai.mitarex.app;

import android.content.res.Configuration;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Appearance")
public class AppearancePlugin extends Plugin {
    private JSObject appearance() {
        JSObject result = new JSObject();
        // Masking uiMode keeps only the night bits, so UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED both give dark false.
        int mode = getContext().getResources().getConfiguration().uiMode &
            Configuration.UI_MODE_NIGHT_MASK;
        result.put("dark", mode == Configuration.UI_MODE_NIGHT_YES);
        return result;
    }
    @PluginMethod
    public void getSystemTheme(PluginCall call) {
        call.resolve(appearance());
    }
    @Override
    public void handleOnConfigurationChanged(Configuration newConfig) {
        notifyListeners("change", appearance());
    }
    @Override
    protected void handleOnResume() {
        notifyListeners("change", appearance());
    }
}
