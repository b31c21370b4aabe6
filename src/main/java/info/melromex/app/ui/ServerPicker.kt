/*
 * Renders the server list screen as a centered, width-capped lazy column. It shows a heading, a
 * card for automatic selection, an optional busy row and message, an empty-list hint, then one
 * card per profile. Which card looks selected is derived from AppState. That is the metered
 * selection or the imported selection, and no list card is marked while automatic mode is on.
 * Every tap is routed through beforeConnect, which receives the model call as a callback, so the
 * model action runs only if and when beforeConnect invokes it.
 */
package info.melromex.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.AppState
import info.melromex.app.AppViewModel
import info.melromex.app.data.Locations
import info.melromex.app.data.Profile

private val serverViolet = Color(0xFF6D8CAA)

@Composable
fun ServerPicker(state: AppState, model: AppViewModel, profiles: List<Profile>, pings: Map<String, Long?>, connectedId: String?, beforeConnect: (() -> Unit) -> Unit, compact: Boolean = false, connect: () -> Unit) {
    // In metered mode the selection comes from the metered state, otherwise from the imported
    // data; it is null when nothing was imported.
    val selectedServer = if (state.meteredAccess) state.selectedMeteredServer else state.imported?.selectedId
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The column is capped at 660dp, and the Box's TopCenter alignment centers it on wider
        // screens while keeping it pinned to the top.
        LazyColumn(
            modifier = Modifier.widthIn(max = 660.dp).fillMaxSize(),
            contentPadding = PaddingValues(start = 14.dp, top = 20.dp, end = 14.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            item {
                Text("Серверы", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            item {
                // The card is disabled while an action runs or when there are no profiles, so
                // auto-selection is never asked to choose from an empty list.
                AutomaticServerCard(
                    selected = state.automaticServer,
                    enabled = !state.busy && profiles.isNotEmpty(),
                    onClick = { beforeConnect { model.autoSelectServer(connect, connect) } },
                )
            }
            if (state.busy) {
                item {
                    Row(Modifier.fillMaxWidth(), Arrangement.Center, Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MintAccent, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Выполняется действие…", color = muted)
                    }
                }
            }
            // The message item is added only when a message exists, so no empty text row takes up
            // spacing.
            state.message?.let { message -> item { Text(message, fontSize = 13.sp, color = LavenderAccent) } }
            if (profiles.isEmpty()) {
                item {
                    Text(
                        if (state.refreshing) "Обновляем список серверов…" else if (state.meteredSubscriptionAvailable == false) "Почасовая подписка неактивна" else "Нет доступных серверов",
                        color = muted,
                        modifier = Modifier.padding(8.dp),
                    )
                }
            }
            // Keying by id keeps each card's animated border state attached to its profile when
            // the list reorders, and ids must be unique because LazyColumn rejects duplicate keys.
            items(profiles, key = { it.id }) { profile ->
                val active = profile.id == connectedId
                // While automatic mode is on, no list card is marked selected even if its id
                // matches, so only the automatic card carries the selection.
                val selected = !state.automaticServer && profile.id == selectedServer
                val ping = pings[profile.id]
                // containsKey tells a ping that was measured and came back null apart from one
                // that has not been reported yet, which the card renders differently.
                ServerCard(profile, ping, pings.containsKey(profile.id), active, selected, !state.busy) {
                    beforeConnect { model.selectServer(profile.id, connect) }
                }
            }
        }
    }
}

@Composable
private fun AutomaticServerCard(selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().remoteFocus().semantics { this.selected = selected },
        enabled = enabled,
        shape = RoundedCornerShape(22.dp),
        color = Color(0xE01A3556),
        border = BorderStroke(1.dp, Brush.horizontalGradient(listOf(serverViolet, MintAccent, serverViolet))),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 70.dp).background(
                Brush.horizontalGradient(listOf(Color(0x18FF5BB8), Color.Transparent)),
            ).padding(horizontal = 14.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AutoOrbitGlyph(Modifier.size(50.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                Text("Автоматический выбор", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            Text("авто", color = MintAccent, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1)
        }
    }
}

@Composable
private fun AutoOrbitGlyph(modifier: Modifier) {
    Canvas(modifier) {
        // Every shape in the glyph scales from half the smaller side, so a non-square modifier
        // still yields round rings that fit.
        val radius = size.minDimension / 2f
        drawCircle(Brush.radialGradient(listOf(MintAccent.copy(alpha = 0.24f), Color.Transparent), center = center, radius = radius), radius = radius)
        // Ring radii are 0.60, 0.77 and 0.94 of the radius, so in the 50dp glyph (radius 25dp)
        // they are 15, 19.25 and 23.5dp, all inside the bounds.
        for (orbit in 1..3) {
            drawCircle(
                brush = Brush.sweepGradient(listOf(serverViolet.copy(alpha = 0.18f), MintAccent.copy(alpha = 0.70f), serverViolet.copy(alpha = 0.18f))),
                radius = radius * (0.43f + orbit * 0.17f),
                style = Stroke(width = 0.7.dp.toPx()),
            )
        }
        // Dot positions are fractions of width and height, scaled to the canvas size at draw time.
        listOf(Offset(0.18f, 0.27f), Offset(0.78f, 0.22f), Offset(0.88f, 0.61f), Offset(0.22f, 0.81f)).forEach {
            drawCircle(MintAccent, radius = 2.dp.toPx(), center = Offset(size.width * it.x, size.height * it.y))
        }
        // The six points form a closed zigzag outline that is filled rather than stroked.
        val bolt = Path().apply {
            moveTo(size.width * 0.58f, size.height * 0.24f)
            lineTo(size.width * 0.34f, size.height * 0.54f)
            lineTo(size.width * 0.48f, size.height * 0.54f)
            lineTo(size.width * 0.41f, size.height * 0.77f)
            lineTo(size.width * 0.67f, size.height * 0.46f)
            lineTo(size.width * 0.53f, size.height * 0.46f)
            close()
        }
        drawPath(bolt, Brush.verticalGradient(listOf(Color(0xFFE3FFF6), Color(0xFFFFB457))))
    }
}

@Composable
private fun ServerCard(profile: Profile, ping: Long?, measured: Boolean, active: Boolean, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // An active or selected card gets the accent border; any other card gets the translucent base
    // color.
    val targetBorder = if (active || selected) MintAccent else serverViolet.copy(alpha = 0.75f)
    // When motion is "off" the border switches instantly via snap; otherwise it fades over 250ms.
    val border by animateColorAsState(targetBorder, label = "Выбор сервера", animationSpec = if (LocalMotion.current == "off") snap() else tween(250))
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().remoteFocus().semantics { this.selected = selected || active },
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        color = Color(0xDA162B47),
        border = BorderStroke(1.dp, border),
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).background(Brush.horizontalGradient(listOf(Color(0x604875A1), Color(0x40152A45)))).padding(horizontal = 14.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val location = Locations.country(profile.name)
            // When no country is found for the name, a generic symbol takes the flag's place, and
            // the fixed 35dp width keeps the names aligned either way.
            Text(location?.flag ?: "◎", textAlign = TextAlign.Center, fontSize = 23.sp, color = LavenderAccent, modifier = Modifier.width(35.dp))
            Column(Modifier.weight(1f)) {
                Text(profile.name.serverNameWithoutFlag(), maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (active) Text("Подключён", fontSize = 11.sp, color = MintAccent)
            }
            Text(
                when {
                    ping != null -> "$ping мс"
                    measured -> "—"
                    else -> "…"
                },
                color = if (ping == null) muted else MintAccent,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
                modifier = Modifier.widthIn(min = 51.dp),
            )
            // The chevron is decorative, so it has no content description and screen readers skip
            // it.
            Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = LavenderAccent, modifier = Modifier.size(18.dp))
        }
    }
}
