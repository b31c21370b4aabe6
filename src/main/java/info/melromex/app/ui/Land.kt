/*
 * Holds a string code together with a Compose Path shape.
 */
package info.melromex.app.ui

import androidx.compose.ui.graphics.Path

internal data class Land(val code: String, val shape: Path)
