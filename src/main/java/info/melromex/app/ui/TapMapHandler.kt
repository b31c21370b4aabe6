/*
 * Turns a tap on the map into a country pick. Each country's coordinates are normalized, offset
 * from the camera centre, scaled by zoom and converted to pixels. The nearest one within range
 * goes to the current pick callback.
 */
package info.melromex.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import info.melromex.app.data.Country

/**
 * Camera values and the callback are State holders read at tap time, so the gesture loop sees
 * updates without restarting.
 */
internal class TapMapHandler(
    val locations: Map<Country, List<String>>,
    val anchorY: Float,
    val cx: State<Float>,
    val cameraZoom: State<Float>,
    val cy: State<Float>,
    val pickCountry: State<((Country) -> Unit)?>,
) {
    // Runs inside pointerInput(key) { with(handler) { invoke() } }.
    suspend fun PointerInputScope.invoke() {
        detectTapGestures { tap ->
            fun distance(country: Country): Float {
                val mapped = normalized(longitude = country.longitude, latitude = country.latitude)
                // The camera centre lands at half the width and at anchorY of the height; e.g.
                // zoom 2 and mapped.x 0.1 right of cx gives x = 0.7 × width.
                return Offset(
                    size.width * ((mapped.x - cx.value) * cameraZoom.value + .5f),
                    size.height * (anchorY + (mapped.y - cy.value) * cameraZoom.value),
                ).minus(tap).getDistance()
            }
            // Picks the nearest country marker, if it lies within 26dp of the tap.
            locations.keys.minByOrNull(::distance)
                ?.takeIf { distance(it) <= 26.dp.toPx() }?.also { pickCountry.value?.invoke(it) }
        }
    }
}
