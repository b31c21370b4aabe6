/*
 * Picks a stop angle for segment 0..5, five turns beyond current's whole turns.
 */
package info.melromex.app.data

import kotlin.math.floor

object RewardWheel {
    fun target(current: Float, index: Int): Float {
        require(index in 0..5)
        // Index 0 gives 330, index 5 gives 30.
        val natural = ((330 - index * 60) % 360 + 360) % 360
        val turns = floor(current / 360f) + 5f
        return turns * 360f + natural
    }
}
