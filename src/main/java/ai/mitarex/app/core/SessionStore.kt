package ai.mitarex.app.core

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

/** The identity document of DeviceSession, kept in the app's private files. */
class SessionStore(context: Context) {
  private val file = AtomicFile(File(context.filesDir, "device-session.json"))

  fun exists() = file.baseFile.exists()

  fun read(): JSONObject? = if (exists()) JSONObject(String(file.readFully(), Charsets.UTF_8)) else null

  fun write(value: JSONObject) {
    val output = file.startWrite()
    try {
      output.write(value.toString().toByteArray(Charsets.UTF_8))
      file.finishWrite(output)
    } catch (error: Exception) {
      file.failWrite(output)
      throw error
    }
  }
}
