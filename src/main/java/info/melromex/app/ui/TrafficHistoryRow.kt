/*
 * Shows total traffic and the average per day that has records.
 */
package info.melromex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import info.melromex.app.bytes

/**
 * Integer division rounds down, so 1000 bytes over 3 days averages 333, and zero days shows a dash
 * rather than dividing by zero.
 */
@Composable internal fun ColumnScope.TrafficHistoryRow(total: Long, observed: Int) { Text(bytes(total), color = neon, fontSize = 30.sp); Text("Среднее по дням с записями: ${if (observed > 0) bytes(total / observed) else "—"}", color = muted) }
