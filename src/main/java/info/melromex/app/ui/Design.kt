/*
 * Defines the app's shared Compose look: colour constants, two brand gradients, a shape scale and
 * a type scale, plus wrappers around Material 3 buttons, chips and icons that fix their colours,
 * borders and shapes. Screens are opened through Panel, which reads LocalInlinePanel and either
 * shows a full-screen OrbitPage dialog or draws a compact header and its content in place.
 * OrbitPage builds its header from OrbitBack and WinterPageTitle. Every button wrapper except
 * MelromexIconButton appends remoteFocus, whose remembered focus flag draws a ring around
 * whichever control holds D-pad focus.
 */
package info.melromex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * MintAccent is the enabled border of OrbitButton, the label colour of a selected chip and the
 * wordmark's text colour, so changing it changes all three together.
 */
val MintAccent: Color = Color(0xFFFFD28F)
val LavenderAccent: Color = Color(0xFFD5E4F5)
val GraphiteBase: Color = Color(0xFF091729)
val GraphitePanel: Color = Color(0xFF152B47)
val GraphiteRaised: Color = Color(0xFF223D5A)
val SurfaceStroke: Color = Color(0xFF526C8A)

/**
 * MintTint also fills the container of a selected MelromexChoiceChip, so a selected chip and a
 * MelromexButton share one fill.
 */
val MintTint: Color = Color(0xFF652432)
val OrbitInk: Color = Color(0xFF321520)
// Link accent of the support chat, the same cyan as the download line of the speed chart.
val cyan: Color = Color(0xFF63E5FF)

/**
 * The stops run 0, 0.58 and 1, so the top 58% of the height blends from the first colour into
 * GraphiteBase and the rest blends from GraphiteBase into the last colour.
 */
val MintBackdrop: Brush = Brush.verticalGradient(
    0f to Color(0xFF142942),
    0.58f to GraphiteBase,
    1f to Color(0xFF071321),
)

/**
 * The middle stop is MintTint, the same colour MelromexButton uses as its container.
 */
val OrbitGradient: Brush = Brush.verticalGradient(
    0f to Color(0xFF923D48),
    0.55f to MintTint,
    1f to Color(0xFF481520),
)

/**
 * Corner radii grow from 8dp to 26dp through the five sizes; Material components pick these up
 * only when this value is passed to MaterialTheme as its shapes.
 */
val MelromexShapes: Shapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(26.dp),
)

/**
 * Only five styles are set here; every other role keeps the default of Material 3's Typography
 * constructor.
 */
val MelromexTypography: Typography = Typography(
    headlineSmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 29.sp,
        lineHeight = 35.sp,
        fontWeight = FontWeight.Bold,
    ),
    titleLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 24.sp,
        lineHeight = 30.sp,
        fontWeight = FontWeight.SemiBold,
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.SemiBold,
    ),
)

/**
 * Shared by MelromexOutlinedButton and MelromexIconButton; the icon button also uses it for its
 * border, so the border follows the same corners as the fill.
 */
private val ModeButtonShape = RoundedCornerShape(16.dp)
/**
 * A composable getter rather than a stored value, because it reads MaterialTheme and must follow
 * whichever colour scheme is current at the call site.
 */
private val modeButtonColor
    @Composable get() = MaterialTheme.colorScheme.secondaryContainer

/**
 * Centres the title above an ornament row: two 45dp dividers with a small glyph between them.
 */
@Composable
fun WinterPageTitle(title: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title colour and the serif font are fixed here and do not come from the theme, so
        // they stay the same in light and dark schemes.
        Text(
            text = title,
            color = Color(0xFFF0F5FF),
            fontFamily = FontFamily.Serif,
            fontSize = 32.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HorizontalDivider(
                modifier = Modifier.width(45.dp),
                color = SurfaceStroke,
            )
            Text(
                text = "❄",
                color = LavenderAccent,
                fontSize = 14.sp,
            )
            HorizontalDivider(
                modifier = Modifier.width(45.dp),
                color = SurfaceStroke,
            )
        }
    }
}

/**
 * Draws its own arrow on a Canvas instead of using an icon, and labels the button for screen
 * readers with mergeDescendants off.
 */
@Composable
fun OrbitBack(close: () -> Unit, modifier: Modifier = Modifier) {
    // The tint is read here in composition because the Canvas draw block is not composable and
    // cannot read MaterialTheme.
    val tint = MaterialTheme.colorScheme.onSurface
    IconButton(
        onClick = close,
        modifier = modifier.remoteFocus().semantics(mergeDescendants = false) {
            contentDescription = "Назад"
        },
    ) {
        // Back arrow: a horizontal shaft and two strokes meeting at its left end
        Canvas(Modifier.size(20.dp)) {
            // For the 20dp box, the shaft runs from x 4.6dp to 17dp at y 10dp, and both barbs
            // leave its left end and reach x 10.8dp at y 4dp and y 16dp.
            val start = Offset(size.width * 0.23f, center.y)
            val stroke = 2.dp.toPx()
            drawLine(
                tint,
                start,
                Offset(size.width * 0.85f, center.y),
                stroke,
                StrokeCap.Round,
            )
            drawLine(
                tint,
                start,
                Offset(size.width * 0.54f, size.height * 0.20f),
                stroke,
                StrokeCap.Round,
            )
            drawLine(
                tint,
                start,
                Offset(size.width * 0.54f, size.height * 0.80f),
                stroke,
                StrokeCap.Round,
            )
        }
    }
}

/**
 * A full-screen page shown as a Dialog: a header with back arrow and title, a divider, a scrolling
 * body and an optional footer row.
 */
@Composable
fun OrbitPage(
    title: String,
    close: () -> Unit,
    footer: (@Composable () -> Unit)? = null,
    headerEnd: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // onDismissRequest is close, so the system back press and the header arrow both call the same
    // callback.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().height(67.dp).padding(start = 10.dp, end = 18.dp),
                ) {
                    OrbitBack(close)
                    // weight(1f) gives the title all the width left after the back button and the
                    // end slot, and the title centres itself within that share.
                    WinterPageTitle(
                        title = title,
                        modifier = Modifier.weight(1f).padding(end = 38.dp),
                    )
                    // When no headerEnd is given, a 38dp spacer still fills the end slot.
                    if (headerEnd != null) headerEnd()
                    else Spacer(Modifier.width(38.dp))
                }
                HorizontalDivider(color = SurfaceStroke)
                // weight(1f) gives the body whatever height the header and footer leave, so the
                // footer stays pinned at the bottom while the body scrolls; the padding comes
                // after verticalScroll, so it scrolls with the content.
                Column(
                    content = content,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 28.dp, vertical = 10.dp),
                )
                // The divider above the footer is drawn only when a footer exists, so a page
                // without one ends at its body.
                if (footer != null) {
                    HorizontalDivider(color = SurfaceStroke)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 16.dp),
                        content = { footer() },
                    )
                }
            }
        }
    }
}

@Composable
fun OrbitButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(17.dp),
    content: @Composable RowScope.() -> Unit,
) {
    // The clip uses the same shape as the Button so the gradient layer underneath never
    // shows past the rounded border. propagateMinConstraints passes the caller's minimum size on
    // to both children.
    Box(
        modifier.clip(shape),
        propagateMinConstraints = true,
    ) {
        // The gradient is drawn only when enabled; when disabled, the Button's
        // disabledContainerColor shows instead and the border switches to SurfaceStroke.
        if (enabled) {
            Box(Modifier.matchParentSize().background(OrbitGradient))
        }
        // The container is transparent so the gradient box beneath shows through; the caller's
        // modifier sits on the outer Box, while the focus ring goes on the inner Button.
        Button(
            onClick = onClick,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                contentColor = Color(0xFFFFF3E8),
                disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                disabledContentColor = muted,
            ),
            border = BorderStroke(1.dp, if (enabled) MintAccent else SurfaceStroke),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            modifier = Modifier.fillMaxWidth().remoteFocus(),
            content = content,
        )
    }
}

/**
 * A solid button filled with MintTint; its border follows the scheme's primary colour when enabled
 * and outline when disabled, and the caller's modifier is applied before remoteFocus.
 */
@Composable
fun MelromexButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(18.dp),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = MintTint,
            contentColor = Color(0xFFFFF3E8),
            disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            disabledContentColor = muted,
        ),
        border = BorderStroke(1.dp, if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
        contentPadding = contentPadding,
        modifier = modifier.remoteFocus(),
        content = content,
    )
}

/**
 * The container stays surface whether enabled or not, so disabling changes only the content colour
 * while the outlineVariant border stays the same.
 */
@Composable
fun MelromexOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = ModeButtonShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = ice,
            disabledContainerColor = MaterialTheme.colorScheme.surface,
            disabledContentColor = muted,
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = modifier.remoteFocus(),
        content = content,
    )
}

/**
 * Passes everything on to MelromexOutlinedButton, so it looks the same as the outlined button.
 */
@Composable
fun MelromexTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    MelromexOutlinedButton(onClick, modifier = modifier.remoteFocus(), enabled = enabled, content = content)
}

/**
 * A square-cornered icon button filled with the scheme's secondaryContainer, with a 1dp outline
 * border drawn through the modifier in ModeButtonShape; its disabled colours are the
 * filledIconButtonColors defaults.
 */
@Composable
fun MelromexIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    FilledIconButton(
        onClick = onClick,
        enabled = enabled,
        shape = ModeButtonShape,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = modeButtonColor,
            contentColor = ice,
        ),
        modifier = modifier.border(1.dp, MaterialTheme.colorScheme.outline, ModeButtonShape),
        content = content,
    )
}

/**
 * The border switches with selection; a selected chip takes MintTint as its fill and MintAccent as
 * its label colour, and an unselected one takes surface and ice.
 */
@Composable
fun MelromexChoiceChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = MaterialTheme.colorScheme.surface,
            labelColor = ice,
            selectedContainerColor = MintTint,
            selectedLabelColor = MintAccent,
        ),
        border = BorderStroke(1.dp, if (selected) neon else MaterialTheme.colorScheme.outline),
        modifier = modifier,
    )
}

// The support screens read the theme's type scale under this name.
val AppTypography: Typography get() = MelromexTypography

/**
 * Gives the support screens a fixed name for the icon they use as a dropdown chevron.
 */
object DSIcons {
    val ChevronDown: ImageVector get() = Icons.Rounded.ExpandMore
}

/**
 * Settings provides true around its own page, so panels opened from inside it draw in the page
 * instead of as a full-screen dialog over it.
 */
val LocalInlinePanel: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Theme colours by role for pages that colour their text by name; read from the current scheme so
 * light and dark themes both keep text readable.
 */
class MelromexColors(val background: Color, val surface: Color, val text: Color, val muted: Color)

/**
 * A new MelromexColors is built on each read from the current scheme, with text taken from
 * onBackground and muted from onSurfaceVariant.
 */
val colors: MelromexColors
    @Composable get() = MaterialTheme.colorScheme.let { MelromexColors(it.background, it.surface, it.onBackground, it.onSurfaceVariant) }

/**
 * Remote (D-pad) focus is shown as a ring, since a TV has no touch feedback to show where the
 * cursor is. Touch screens never focus these controls, so nothing changes there.
 */
fun Modifier.remoteFocus(): Modifier = composed {
    // Each modified element remembers its own flag; hasFocus is also true when a child of the
    // element holds focus.
    var focused by remember { mutableStateOf(false) }
    // The ring is always primary with 16dp corners, whatever shape the control itself has.
    val ring = MaterialTheme.colorScheme.primary
    onFocusChanged { focused = it.hasFocus }
        .then(if (focused) Modifier.border(2.dp, ring, RoundedCornerShape(16.dp)) else Modifier)
}

/**
 * Side gutter that keeps page content at most 560dp wide on tablets and TVs; phones get none.
 */
@Composable
fun maxContentGutter(): PaddingValues =
    PaddingValues(horizontal = ((LocalConfiguration.current.screenWidthDp - 560) / 2).coerceAtLeast(0).dp)

/**
 * The single entry for opening a sub-screen; the caller's close callback handles both the arrow
 * and the back gesture in either mode.
 */
@Composable
fun Panel(title: String, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Outside Settings the composition local is false, so the panel becomes a full-screen
    // OrbitPage and the inline layout below is never composed.
    if (!LocalInlinePanel.current) return OrbitPage(title, close, content = content)
    // Inline, the system back gesture still leaves the panel before it leaves the page.
    BackHandler(onBack = close)
    // The inline form has no dialog, scroll or divider; its items are spaced 10dp apart, and the
    // surrounding page must supply any scrolling.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OrbitBack(close)
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
        content()
    }
}

/**
 * A shortcut for an OrbitButton whose only content is a single line of text.
 */
@Composable
fun OrbitPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    OrbitButton(onClick, modifier, enabled) { Text(text) }

/**
 * Passes its modifier and content unchanged to MatteCard.
 */
@Composable
fun SoftGlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = MatteCard(modifier, content)

// The lock emblem of the account gates.
@Composable
fun AuthMark(size: Dp = 40.dp) = Icon(Icons.Rounded.Lock, null, Modifier.size(size), tint = ice)

// One link row of a panel: icon and label in an outlined button across the width.
@Composable
fun ColumnScope.Action(label: String, icon: ImageVector, onClick: () -> Unit) =
    MelromexOutlinedButton(onClick, Modifier.fillMaxWidth()) {
        // A 20dp icon and an 8dp gap come before the label.
        Icon(icon, null, Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)); Text(label)
    }

/**
 * Declared on RowScope so it can be used directly as the content lambda of a button wrapper; it
 * shows a refresh icon and a fixed label.
 */
@Composable
fun RowScope.OrbitRefreshIcon() {
    Icon(Icons.Rounded.Refresh, null, Modifier.size(20.dp)); Spacer(Modifier.width(8.dp)); Text("Новый код")
}

/**
 * Declared on BoxScope so it can align itself to the centre of the enclosing Box.
 */
@Composable
fun BoxScope.OrbitWordmark() = Row(Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
    NeonLogo(30)
    Text("MELROMEX.INFO", color = MintAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
}
