/*
 * Draws a pannable, zoomable world map of server countries with Compose. ServerMap loads country
 * outlines, groups profiles by country, and keeps zoom and center in normalized Mercator units in
 * the 0..1 range. It animates those values and passes them to two draw helpers. Both helpers apply
 * the same translate-then-scale transform, so land outlines and markers stay aligned. The tap
 * handler inverts that transform to find the nearest marker. A connection arc animates whenever
 * the connected country changes.
 */
package info.melromex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import info.melromex.app.data.Country
import info.melromex.app.data.Locations
import info.melromex.app.data.Profile
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.PI
import kotlin.math.tan

// Web Mercator projection of a coordinate into the unit square (latitude clipped to the drawable band)
internal fun normalized(longitude: Float, latitude: Float): Offset {
  // Latitude is clamped because the Mercator term grows without bound toward the poles. For
  // example, (0, 0) gives ln(tan(π/4)) = 0, so the result is (0.5, 0.5).
  val clipped = latitude.coerceIn(-80f, 83f)
  val mercator = ln(tan(clipped * PI / 180 / 2 + PI / 4))
  // Subtracting from π puts north toward smaller y. Longitude -180 maps to x = 0 and 180 maps to x
  // = 1.
  return Offset((longitude + 180f) / 360f, ((PI - mercator) / (2 * PI)).toFloat())
}

/**
 * Shows servers as country markers. When onCountry is non-null, the map works as a country picker:
 * markers glow, taps select the nearest country, and the view fits all markers. Otherwise it
 * follows the active country.
 */
@Composable
fun ServerMap(profiles: List<Profile>, selectedProfileId: String?, connectedProfileId: String?, onAction: () -> Unit = {}, compact: Boolean = false, selectedCountry: Country? = null, onCountry: ((Country) -> Unit)? = null) {
  val accent = neon
  val accentSoft = ice
  val motion = LocalMotion.current
  val light = MaterialTheme.colorScheme.background.luminance() > .5f
  val panelFill = MaterialTheme.colorScheme.surface
  val landBase = if (light) Color(0xFFC4DAE5) else Color(0xFF252733)
  val landAccent = if (light) Color(0xFF93C9EA) else Color(0xFF31584E)
  val landEdge = if (light) Color(0xFF87A8BD) else Color(0xFF454759)
  val context = LocalContext.current
  // Starts as an empty list, so the map shows only the grid and markers until WorldGeometry.load
  // returns.
  val shapes by produceState(emptyList<Land>()) { value = WorldGeometry.load(context) }
  // Profiles whose name Locations.country cannot resolve are dropped. Each remaining country maps
  // to the ids of its profiles.
  val countryProfiles = remember(profiles) { profiles.mapNotNull { profile -> Locations.country(profile.name)?.let { it to profile.id } }.groupBy({ it.first }, { it.second }) }
  // An explicit selectedCountry wins. Otherwise the first country whose ids contain the selected
  // profile is used.
  val activeCountry = selectedCountry ?: countryProfiles.keys.firstOrNull { selectedProfileId in countryProfiles[it].orEmpty() }
  val currentCountry = countryProfiles.keys.firstOrNull { connectedProfileId in countryProfiles[it].orEmpty() }
  var previousCountry by remember { mutableStateOf<Country?>(null) }
  var route by remember { mutableStateOf<Pair<Country, Country>?>(null) }
  val progress = remember { Animatable(1f) }
  // The effect restarts when the connected country code or the motion setting changes. If it is
  // cancelled mid-animation, previousCountry keeps the older origin.
  LaunchedEffect(currentCountry?.code, motion) {
    // Disconnected: the last arc goes, and the origin stays for the next connection.
    val destination = currentCountry ?: run { route = null; return@LaunchedEffect }
    val origin = previousCountry
    // The first connection, or a reconnection in the same country, only records the origin and
    // draws no arc.
    if (origin == null || origin.code == destination.code) { previousCountry = destination; return@LaunchedEffect }
    route = origin to destination
    // Snapping to 0 first makes each new arc grow from its start. With motion other than "full"
    // the tween lasts 0 ms.
    progress.snapTo(0f)
    progress.animateTo(1f, tween(if (motion == "full") 1_400 else 0))
    previousCountry = destination
  }
  var zoom by remember { mutableFloatStateOf(1f) }
  var center by remember { mutableStateOf(Offset(.5f, .43f)) }
  // The initial 1×1 size keeps the pan division non-zero before the first layout.
  var mapSize by remember { mutableStateOf(Offset(1f, 1f)) }
  val gestures = rememberTransformableState { zoomChange, panChange, _ ->
    zoom = (zoom * zoomChange).coerceIn(1f, 5f)
    // Pixel pans become normalized units by dividing by size × zoom. For example, a 200 px drag at
    // width 1000 and zoom 2 shifts the center by 0.1.
    center = Offset((center.x - panChange.x / (mapSize.x * zoom)).coerceIn(0f, 1f), (center.y - panChange.y / (mapSize.y * zoom)).coerceIn(.10f, .90f))
  }
  // Snapping during a gesture keeps the map under the finger. Button and effect changes ease over
  // 220 ms.
  val zoomAnim = animateFloatAsState(zoom, if (gestures.isTransformInProgress || motion == "off") snap() else tween(220), label = "map zoom")
  val lonAnim = animateFloatAsState(center.x, if (gestures.isTransformInProgress || motion == "off") snap() else tween(220), label = "map longitude")
  val latAnim = animateFloatAsState(center.y, if (gestures.isTransformInProgress || motion == "off") snap() else tween(220), label = "map latitude")
  // Picker mode only: centers on the bounding box of all markers and zooms so the box spans about
  // 70% of the view.
  LaunchedEffect(countryProfiles.keys, onCountry != null) {
    if (onCountry != null && countryProfiles.isNotEmpty()) {
      val points = countryProfiles.keys.map { normalized(it.longitude, it.latitude) }
      val minLon = points.minOf { it.x }; val maxLon = points.maxOf { it.x }
      val minLat = points.minOf { it.y }; val maxLat = points.maxOf { it.y }
      center = Offset((minLon + maxLon) / 2f, (minLat + maxLat) / 2f)
      // A 0.35-wide spread gives 0.7 / 0.35 = 2. A single country has zero spread, which is
      // floored at .14 and gives 5.
      zoom = (.7f / max(maxLon - minLon, max(maxLat - minLat, .14f))).coerceIn(1f, 5f)
    }
  }
  LaunchedEffect(activeCountry?.code) {
    // Outside picker mode, the map recenters on the newly active country at a fixed zoom.
    if (onCountry == null) activeCountry?.let { center = normalized(it.longitude, it.latitude); zoom = 2.4f }
  }
  // The pointerInput block is keyed only on countryProfiles and the anchor. This holder lets it
  // call the latest callback without restarting gesture detection.
  val currentCountryCallback = rememberUpdatedState(onCountry)
  // Fraction of the height where the center is drawn. The draw helpers repeat the same .24/.5
  // choice, so all three must change together.
  val verticalAnchor = if (compact) .24f else .5f
  val tapGestures = if (onCountry == null) Modifier else Modifier.pointerInput(countryProfiles, verticalAnchor) {
    // Maps the tap back into projected coordinates and picks the nearest country marker
    detectTapGestures { tap ->
      val currentZoom = zoomAnim.value
      // Inverts screen = w/2 − lon·w·zoom + x·w·zoom. It reads the animated values so a tap
      // matches what is on screen.
      val x = (tap.x - size.width / 2f + lonAnim.value * size.width * currentZoom) / (size.width * currentZoom)
      val y = (tap.y - size.height * verticalAnchor + latAnim.value * size.height * currentZoom) / (size.height * currentZoom)
      // There is no distance limit, so any tap selects some country. With no countries, nothing is
      // called.
      countryProfiles.keys.minByOrNull { (normalized(it.longitude, it.latitude) - Offset(x, y)).getDistanceSquared() }?.let { currentCountryCallback.value?.invoke(it) }
    }
  }
  // Animates only while connected with full motion. At 0 the ring stays static at 7 dp and .38
  // alpha.
  val radarProgress = if (connectedProfileId == null || motion != "full") 0f else rememberInfiniteTransition("active location").animateFloat(0f, 1f, infiniteRepeatable(tween(2_800, easing = LinearEasing)), label = "radar").value
  Column(if (compact) Modifier.fillMaxSize().clip(RoundedCornerShape(24.dp)).background(panelFill).border(1.dp, accent.copy(alpha = .25f), RoundedCornerShape(24.dp)) else Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(panelFill).border(1.dp, accent.copy(alpha = .25f), RoundedCornerShape(24.dp))) {
    Box(if (compact) Modifier.fillMaxWidth().weight(1f).clipToBounds().onSizeChanged { mapSize = Offset(it.width.toFloat(), it.height.toFloat()) }.then(tapGestures).transformable(gestures) else Modifier.fillMaxWidth().height(265.dp).clipToBounds().onSizeChanged { mapSize = Offset(it.width.toFloat(), it.height.toFloat()) }.then(tapGestures).transformable(gestures)) {
      // Land paths live in the unit square and are scaled to pixels in the cache block. That block
      // reruns only when the size or shapes change. Pan and zoom are read in onDrawBehind, so they
      // trigger only a redraw.
      Box(Modifier.fillMaxSize().graphicsLayer().drawWithCache {
        val scaleMatrix = Matrix().apply { scale(size.width, size.height) }
        val scaledShapes = shapes.map { it.code to Path().apply { addPath(it.shape); transform(scaleMatrix) } }
        onDrawBehind {
          drawMapBackdrop(light, panelFill, compact, lonAnim.value, zoomAnim.value, latAnim.value, accent, scaledShapes, currentCountry, activeCountry, landAccent, landBase, landEdge)
        }
      })
      Canvas(Modifier.fillMaxSize()) {
        drawMapOverlay(compact, lonAnim.value, zoomAnim.value, latAnim.value, countryProfiles, route, progress.value, accent, activeCountry, connectedProfileId, onCountry, radarProgress, accentSoft)
      }
      Row(Modifier.align(Alignment.TopStart).padding(12.dp).background(panelFill, RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 6.dp)) { Text(if (connectedProfileId != null) "● VPN подключён" else "● Сеть MELROMEX", color = accentSoft, fontSize = 11.sp) }
      Column(Modifier.align(if (compact) Alignment.TopEnd else Alignment.CenterEnd).padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each press multiplies or divides zoom by 1.4 within 1..5, and the change eases in
        // through zoomAnim.
        listOf("+" to { zoom = (zoom * 1.4f).coerceAtMost(5f) }, "−" to { zoom = (zoom / 1.4f).coerceAtLeast(1f) }).forEach { (text, action) -> MelromexButton(action, modifier = Modifier.size(48.dp).remoteFocus().semantics { contentDescription = if (text == "+") "Увеличить карту" else "Уменьшить карту" }, contentPadding = PaddingValues(0.dp)) { Text(text, fontSize = 20.sp) } }
      }
      // Restores the same zoom and center that the state starts with.
      if (!compact) MelromexTextButton({ zoom = 1f; center = Offset(.5f, .43f) }, Modifier.align(Alignment.BottomStart).padding(6.dp).remoteFocus()) { Text("Сбросить") }
      if (!compact && onCountry == null) MelromexTextButton(onAction, Modifier.align(Alignment.BottomEnd).padding(6.dp).remoteFocus()) { Text("Открыть карту") }
    }
    if (!compact) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), Arrangement.SpaceBetween) { Text("${countryProfiles.size} стран · ${profiles.size} серверов", color = accentSoft, fontSize = 12.sp); Text("Natural Earth · страна сервера", color = muted, fontSize = 10.sp) }
  }
}

/**
 * Paints the gradient backdrop, the grid and every land shape under the current pan and zoom.
 */
private fun DrawScope.drawMapBackdrop(light: Boolean, fill: Color, compact: Boolean, lon: Float, zoom: Float, lat: Float, accent: Color, paths: List<Pair<String, Path>>, current: Country?, active: Country?, landAccent: Color, landBase: Color, landEdge: Color) {
  drawRect(brush = Brush.radialGradient(listOf(if (light) Color(0xFFD8EDF9) else GraphiteRaised, if (light) fill else GraphiteBase), radius = size.width * .8f))
  // Translating first and then scaling about the origin puts the normalized point (lon, lat) at
  // the horizontal center and the vertical anchor.
  withTransform({ translate(size.width / 2f - lon * size.width * zoom, size.height * (if (compact) .24f else .5f) - lat * size.height * zoom); scale(zoom, zoom, Offset.Zero) }) {
    // 13 lines at 1/12 spacing mark every 30° of longitude. Widths are divided by zoom so strokes
    // stay the same thickness on screen.
    repeat(13) { drawLine(accent.copy(.065f), Offset(size.width * it / 12f, 0f), Offset(size.width * it / 12f, size.height), .6f / zoom) }
    // These divide projected y into eighths, so they are not at equal steps of latitude.
    repeat(9) { drawLine(accent.copy(.065f), Offset(0f, size.height * it / 8f), Offset(size.width, size.height * it / 8f), .6f / zoom) }
    paths.forEach { (code, path) ->
      val local = code == current?.code || code == active?.code
      drawPath(path, if (local) landAccent else landBase)
      drawPath(path, if (local) accent.copy(.8f) else landEdge, style = Stroke(if (local) 1.1f / zoom else .65f / zoom))
    }
  }
}

/**
 * Draws the connection arc and a marker per country, using the same transform as drawMapBackdrop
 * so they line up with the land.
 */
private fun DrawScope.drawMapOverlay(compact: Boolean, lon: Float, zoom: Float, lat: Float, countryProfiles: Map<Country, List<String>>, route: Pair<Country, Country>?, progress: Float, accent: Color, active: Country?, connectedProfileId: String?, onCountry: ((Country) -> Unit)?, radarProgress: Float, accentSoft: Color) {
  withTransform({
    translate(size.width / 2f - lon * size.width * zoom, size.height * (if (compact) .24f else .5f) - lat * size.height * zoom)
    scale(zoom, zoom, Offset.Zero)
  }) {
    route?.let { (from, to) ->
      val origin = normalized(from.longitude, from.latitude)
      val start = Offset(origin.x * size.width, origin.y * size.height)
      val destination = normalized(to.longitude, to.latitude)
      val end = Offset(destination.x * size.width, destination.y * size.height)
      // Arc raised above the higher endpoint, revealed progressively
      val arc = Path().apply {
        moveTo(start.x, start.y)
        // The control point sits midway across and 16% of the height above the higher endpoint,
        // where smaller y means higher, so the arc always bows upward.
        quadraticTo((start.x + end.x) / 2f, min(start.y, end.y) - size.height * .16f, end.x, end.y)
      }
      val measure = PathMeasure().apply { setPath(arc, false) }
      val drawn = Path()
      // Copies only the first progress fraction of the arc's length. For example, progress .5
      // draws half the arc.
      measure.getSegment(0f, measure.length * progress, drawn)
      drawPath(drawn, accent.copy(alpha = .75f), style = Stroke(1.8.dp.toPx() / zoom, cap = StrokeCap.Round))
    }
    countryProfiles.forEach { (country, profileIds) ->
      val projected = normalized(country.longitude, country.latitude)
      val point = Offset(projected.x * size.width, projected.y * size.height)
      val selectedHere = active?.code == country.code
      val connectedHere = connectedProfileId in profileIds
      if (onCountry != null) {
        // In picker mode, every marker gets a glow so it reads as tappable.
        val glow = 12.dp.toPx() / zoom
        drawCircle(Brush.radialGradient(listOf(MintAccent.copy(alpha = .55f), Color.Transparent), point, glow), glow, point)
      }
      if (selectedHere || connectedHere) {
        // The ring grows from 7 dp to 31 dp while its alpha fades from .38 to 0 over each cycle.
        drawCircle(accent.copy(alpha = (1 - radarProgress) * .38f), (7 + 24 * radarProgress).dp.toPx() / zoom, point, style = Stroke(1.2.dp.toPx() / zoom))
        val halo = 22.dp.toPx() / zoom
        drawCircle(Brush.radialGradient(listOf(accent.copy(alpha = .4f), Color.Transparent), point, halo), halo, point)
      }
      // Selected and connected countries get a larger dot, and the connected one uses the soft
      // accent.
      drawCircle(if (connectedHere) accentSoft else accent, (if (!selectedHere && !connectedHere) 3f else 4.5f).dp.toPx() / zoom, point)
      drawCircle(Color.White, 1.2.dp.toPx() / zoom, point)
    }
  }
}
