/*
 * Draws white stroked maneuver arrows onto 128×128 bitmaps and wraps them as car icons. Each type
 * and modifier pair is drawn once and served from the cache after that. The when branches are
 * tried from top to bottom, so arrive and roundabout types win over any modifier, and uturn wins
 * over the slight, sharp and plain turn shapes. Anything that matches no branch draws a straight
 * arrow pointing up.
 */
package ai.mitarex.app.car

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.car.app.model.CarIcon
import androidx.core.graphics.drawable.IconCompat

/** Procedural maneuver icons, cached per type and modifier. */
object CarManeuverIcon {
  /**
   * Keyed by "type:modifier". Entries are never removed, so the map grows by one icon for each
   * distinct pair it sees.
   */
  private val cache = mutableMapOf<String, CarIcon>()

  fun get(type: String, modifier: String): CarIcon {
    val key = "$type:$modifier"
    return cache.getOrPut(key) {
      // The coordinates below use this 128-pixel square, with y growing downward, so the arrows
      // point toward the top.
      val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)
      val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
          color = Color.WHITE
          style = Paint.Style.STROKE
          strokeWidth = 12f
          strokeCap = Paint.Cap.ROUND
          strokeJoin = Paint.Join.ROUND
        }
      // Left-hand maneuvers reuse the right-hand shapes, mirrored.
      if (modifier.contains("left")) canvas.scale(-1f, 1f, 64f, 64f)
      // The mirror flips x around 64, so each x becomes 128 minus x. For example, the turn arrow's
      // tip at (108, 38) lands at (20, 38). It applies to every branch, including arrive.
      val path = Path()
      when {
        type == "arrive" -> {
          path.moveTo(36f, 110f)
          path.lineTo(36f, 20f)
          path.lineTo(100f, 20f)
          path.lineTo(88f, 43f)
          path.lineTo(100f, 66f)
          path.lineTo(36f, 66f)
        }
        type.contains("roundabout") || type.contains("rotary") -> {
          path.moveTo(64f, 112f)
          path.lineTo(64f, 86f)
          // The oval is centred at (64, 56) with radius 30, and 90° is its bottom point (64, 86).
          // A 285° clockwise sweep ends near (93, 64), next to where the two arrowhead strokes
          // start.
          path.arcTo(RectF(34f, 26f, 94f, 86f), 90f, 285f, false)
          path.moveTo(94f, 62f)
          path.lineTo(106f, 43f)
          path.moveTo(94f, 62f)
          path.lineTo(78f, 44f)
        }
        modifier == "uturn" -> {
          path.moveTo(36f, 110f)
          path.lineTo(36f, 46f)
          path.cubicTo(36f, 12f, 92f, 12f, 92f, 46f)
          path.lineTo(92f, 86f)
          path.moveTo(72f, 66f)
          path.lineTo(92f, 86f)
          path.lineTo(112f, 66f)
        }
        modifier.startsWith("slight") || type == "fork" -> {
          path.moveTo(36f, 110f)
          path.lineTo(36f, 80f)
          path.lineTo(96f, 20f)
          path.moveTo(66f, 20f)
          path.lineTo(96f, 20f)
          path.lineTo(96f, 50f)
        }
        modifier.startsWith("sharp") -> {
          path.moveTo(36f, 110f)
          path.lineTo(36f, 32f)
          path.lineTo(100f, 84f)
          path.moveTo(100f, 54f)
          path.lineTo(100f, 84f)
          path.lineTo(70f, 84f)
        }
        modifier.contains("left") || modifier.contains("right") -> {
          path.moveTo(36f, 110f)
          path.lineTo(36f, 62f)
          path.quadTo(36f, 38f, 60f, 38f)
          path.lineTo(108f, 38f)
          path.moveTo(87f, 17f)
          path.lineTo(108f, 38f)
          path.lineTo(87f, 59f)
        }
        else -> {
          path.moveTo(64f, 110f)
          path.lineTo(64f, 18f)
          path.moveTo(40f, 42f)
          path.lineTo(64f, 18f)
          path.lineTo(88f, 42f)
        }
      }
      canvas.drawPath(path, paint)
      CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build()
    }
  }
}
