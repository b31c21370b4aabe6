package info.melromex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Suppress("FunctionName")
internal object ComposableSingletonsWorldMap1 {
  /**
   * The arrow is part of the label text; 11.sp overrides the theme's font size.
   */
  internal val lambda1265616286: @Composable (RowScope.() -> Unit) = {
    Text("Локации →", fontSize = 11.sp)
  }
}
