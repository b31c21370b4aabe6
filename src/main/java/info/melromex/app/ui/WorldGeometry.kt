/*
 * Loads country outlines from a bundled JSON asset on the IO dispatcher, projecting every ring
 * point through normalized into one Path per country code, and caches the list so later calls skip
 * parsing.
 */
package info.melromex.app.ui

import android.content.Context
import androidx.compose.ui.graphics.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal object WorldGeometry {
    /**
     * Volatile so a list stored from an IO thread is visible to callers on other threads.
     */
    @Volatile
    var cached: List<Land>? = null

    suspend fun load(context: Context): List<Land> = withContext(Dispatchers.IO) {
        cached ?: run {
            val raw = context.assets.open("world-50m.json").bufferedReader().use { it.readText() }
            val array = JSONArray(raw)
            val countries = ArrayList<Land>(array.length())
            for (index in 0 until array.length()) {
                val country = array.getJSONObject(index)
                val rings = country.getJSONArray("rings")
                val path = Path()
                // Each ring starts with moveTo and is closed, so every ring becomes its own
                // subpath of the country's single shape.
                for (ringIndex in 0 until rings.length()) {
                    val ring = rings.getJSONArray(ringIndex)
                    for (pointIndex in 0 until ring.length()) {
                        val point = ring.getJSONArray(pointIndex)
                        val projected = normalized(longitude = point.getDouble(0).toFloat(), latitude = point.getDouble(1).toFloat())
                        if (pointIndex == 0) path.moveTo(projected.x, projected.y) else path.lineTo(projected.x, projected.y)
                    }
                    path.close()
                }
                countries.add(Land(code = country.getString("code"), shape = path))
            }
            countries.also { cached = it }
        }
    }
}
