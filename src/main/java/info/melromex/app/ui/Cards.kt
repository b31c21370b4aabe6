/*
 * Builds the Compose pieces of a subscription screen: a shared matte surface style, a card
 * container using it, a subscription summary card and a loading placeholder. The summary card
 * reads its end date, device limit and traffic fields straight from the JSONObject and passes
 * clicks to the renew, devices and link callbacks, all disabled while busy is true. The loading
 * placeholder pulses its opacity only when LocalMotion is "full" and otherwise stays static.
 */
package info.melromex.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.data.ExpiryFormat
import info.melromex.app.data.ProductRules
import info.melromex.app.data.SubscriptionDays
import org.json.JSONObject

/**
 * Clipping comes first so the gradient is cut to the rounded shape instead of filling the square
 * bounds, and the border is drawn on the same shape so both edges line up.
 */
fun Modifier.matte(shape: Shape = RoundedCornerShape(16.dp)) = this
    .clip(shape)
    .background(Brush.verticalGradient(listOf(GraphiteRaised.copy(alpha = 0.94f), GraphitePanel.copy(alpha = 0.96f))))
    .border(1.dp, SurfaceStroke, shape)

@Composable
fun MatteCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, and padding is applied after matte so the 14dp inset sits
    // inside the painted surface rather than around it.
    Column(modifier.fillMaxWidth().matte().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

@Composable
fun SubscriptionCard(item: JSONObject, busy: Boolean, registered: Int?, link: () -> Unit, devices: () -> Unit, renew: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        MatteCard {
            val trial = ProductRules.isTrial(item)
            Text(ProductRules.subscriptionTitle(item), color = ice, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // If no day count comes back, neither the remaining label nor its trial prefix is
            // shown, and only trials get the "Осталось " prefix.
            val days = SubscriptionDays.remaining(item.optString("end_date"), null)
            if (days != null) SubscriptionDays.label(days).let { Text((if (trial) "Осталось " else "") + it, color = ice, fontSize = 18.sp) }
            // optString returns the literal "null" for JSON null values
            item.optString("end_date").ifBlank { null }?.takeUnless { it == "null" }?.let { Text("До ${ExpiryFormat.format(it)}", color = muted, fontSize = 12.sp) }
            // Trial subscriptions get no renew button.
            if (!trial) OrbitButton(renew, Modifier.fillMaxWidth().heightIn(min = 44.dp), !busy) { Text("Продлить доступ") }
            HorizontalDivider(thickness = 0.6.dp, color = MaterialTheme.colorScheme.outline)
            Row(Modifier.fillMaxWidth().heightIn(min = 42.dp).remoteFocus().clickable(!busy, role = Role.Button, onClick = devices), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(DevicePairIcon, null, Modifier.size(22.dp), tint = ice)
                Text("Устройства", Modifier.weight(1f).padding(start = 12.dp), fontSize = 15.sp)
                val cap = item.optInt("device_limit")
                // optInt gives 0 for a missing key, so a missing device_limit counts as unlimited:
                // cap 0 with registered 2 gives "2 / ∞", and with null gives "Без лимита". Cap 5
                // with registered 3 gives "3/5", and with null gives "—/5".
                Text(if (cap == 0) registered?.let { "$it / ∞" } ?: "Без лимита" else registered?.let { "$it/$cap" } ?: "—/$cap", color = ice, fontSize = 17.sp)
            }
            // The line appears only when a positive limit is set, and toInt cuts off the fraction
            // of used traffic, so 3.9 used of 10 shows "3 / 10".
            if (item.optInt("traffic_limit_gb") > 0) Text("Трафик: ${item.optDouble("traffic_used_gb", 0.0).toInt()} / ${item.optInt("traffic_limit_gb")} ГБ", color = muted, fontSize = 12.sp)
        }
        // This Surface overload takes link as its click handler, so the whole bordered row is the
        // tap target and is disabled while busy.
        Surface(link, Modifier.fillMaxWidth().remoteFocus(), enabled = !busy, shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = .7f))) {
            Row(Modifier.fillMaxWidth().heightIn(min = 54.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                Icon(Icons.Default.Language, null, Modifier.size(24.dp)); Spacer(Modifier.width(12.dp)); Text("Личный кабинет", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
fun LoadingCards() {
    // With full motion, phase swings from 0.2 to 0.5 and back every 1100ms. Otherwise it is fixed
    // at 0.25.
    val phase = if (LocalMotion.current == "full") rememberInfiniteTransition(label = "loading").animateFloat(.2f, .5f, infiniteRepeatable(tween(1100), RepeatMode.Reverse), label = "skeleton").value else .25f
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Alpha is phase × 0.18, so 0.036 to 0.09 while animating and 0.045 when static. The first
        // bar is 72dp tall, like a title, and the other two are 42dp.
        repeat(3) { Box(Modifier.fillMaxWidth().height(if (it == 0) 72.dp else 42.dp).clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.onSurface.copy(alpha = phase * .18f))) }
    }
}
