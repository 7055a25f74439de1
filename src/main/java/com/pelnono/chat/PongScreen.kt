/*
 * Draws a Pong screen in Compose: a menu for picking the opponent and difficulty, then a court
 * that draws and steps a shared `Pong` game. `PongScreen` holds the menu flags in saveable state
 * and one remembered `Pong`, and switches between `GameMenu` and `Court`; every path into or out
 * of play calls `game.reset()` first. `Court` turns screen size into unit court values, runs a
 * frame loop that feeds them and the level's config to `game.step`, and draws paddles, ball,
 * scores and overlays from the game's fields. The court uses u across the short edge and v along
 * the long edge, from the opponent's end (0) to yours (1).
 */
package com.pelnono.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

// ───────────────────────── sprites (12×12 pixel art) ─────────────────────────
private const val PADDLE = 0.22f // paddle size as a fraction of the SHORT screen edge
/**
 * Only read here to build the opening "first to 7" hint text.
 */
private const val WIN_SCORE = 7

/**
 * Each sprite is 12 strings of 12 characters; 'X' cells are filled and every other character is
 * left empty. `Pixel` takes the column count from the first row.
 */
private val ADULT = listOf("....XXXX....", "....XXXX....", "....XXXX....", ".....XX.....", "..XXXXXXXX..", ".X.XXXXXX.X.",
    ".X.XXXXXX.X.", "...XXXXXX...", "...XX..XX...", "...XX..XX...", "...XX..XX...", "..XXX..XXX..")
private val CHILD = listOf("............", "............", "....XXXX....", "....XXXX....", ".....XX.....", "...XXXXXX...",
    "..X.XXXX.X..", "....XXXX....", "....X..X....", "....X..X....", "...XX..XX...", "............")
private val BABY = listOf("............", "............", "............", "....XXXX....", "...XXXXXX...", "...XXXXXX...",
    "....XXXX....", "...XXXXXX...", "..XXXXXXXX..", "..XXXXXXXX..", "...XX..XX...", "............")
private val COMPUTER = listOf("XXXXXXXXXXXX", "X..........X", "X..X....X..X", "X..........X", "X...XXXX...X",
    "X..........X", "XXXXXXXXXXXX", ".....XX.....", ".....XX.....", "...XXXXXX...", "............", "............")
private val PLAY = listOf("...X........", "...XX.......", "...XXX......", "...XXXX.....", "...XXXXX....",
    "...XXXXXX...", "...XXXXXX...", "...XXXXX....", "...XXXX.....", "...XXX......", "...XX.......", "...X........")
private val GRID = listOf("............", ".XXXX..XXXX.", ".XXXX..XXXX.", ".XXXX..XXXX.", ".XXXX..XXXX.",
    "............", "............", ".XXXX..XXXX.", ".XXXX..XXXX.", ".XXXX..XXXX.", ".XXXX..XXXX.", "............")

/**
 * Paints a sprite on a square canvas of `size`. Each cell is a square of width/columns pixels, so
 * a 48 dp tile at 3x density (144 px) gets 12 px cells, and cell row 2, column 3 lands at (36,
 * 24).
 */
@Composable
private fun Pixel(sprite: List<String>, color: Color, size: Dp, modifier: Modifier = Modifier) {
    // The draw lambda is remembered per sprite and color, so recomposition with the same pair
    // reuses it.
    val draw = remember<DrawScope.() -> Unit>(sprite, color) {
        {
            val s = this.size.width / sprite[0].length
            // The extra 0.5 px on each cell overlaps its neighbours, so fractional cell sizes
            // leave no hairline seams between filled cells.
            sprite.forEachIndexed { r, row -> row.forEachIndexed { c, ch -> if (ch == 'X') drawRect(color, Offset(c * s, r * s), Size(s + 0.5f, s + 0.5f)) } }
        }
    }
    Canvas(modifier.size(size), draw)
}

// ─────────────────────────────────────── screen ───────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PongScreen(onMenu: () -> Unit) {
    // These three flags use `rememberSaveable` and survive activity recreation; `game` below is
    // plain `remember` and is rebuilt instead.
    var inMenu by rememberSaveable { mutableStateOf(true) }
    var vsPc by rememberSaveable { mutableStateOf(true) }
    // Defaults to 1, the middle of the three difficulty tiles. Tiles pass indices 0 to 2, so
    // `Level.entries` needs at least three entries.
    var levelIdx by rememberSaveable { mutableIntStateOf(1) }
    val level = Level.entries[levelIdx]
    val game = remember { Pong() }
    val palette = MaterialTheme.colorScheme
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopAppBar(
            title = { Text("PONG", color = palette.primary, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp) },
            navigationIcon = { IconButton(onClick = onMenu) { menuIcon() } },
            actions = { if (!inMenu) IconButton(onClick = { inMenu = true; game.reset() }) { restartIcon(palette) } },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = palette.background),
        )
        // Play, the restart action and back-to-menu all call `game.reset()`, so a `Court` always
        // starts on a reset game.
        if (inMenu) GameMenu(vsPc, levelIdx, onMode = { vsPc = it }, onLevel = { levelIdx = it }, onPlay = { game.reset(); inMenu = false })
        else Court(game, vsPc, level, onBackToMenu = { inMenu = true; game.reset() })
    }
}

/**
 * Menu with no state of its own: it shows the values it is given and reports taps through
 * callbacks, which `PongScreen` turns into state changes.
 */
@Composable
private fun GameMenu(vsPc: Boolean, levelIdx: Int, onMode: (Boolean) -> Unit, onLevel: (Int) -> Unit, onPlay: () -> Unit) {
    val palette = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxSize().background(Color.Black).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterVertically),
    ) {
        Text("PONG", color = palette.primary, fontSize = 64.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 12.sp)
        // game mode: players
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            // Two-player tile: it is selected when `vsPc` is false, and tapping it sets `vsPc` to
            // false.
            RetroTile(!vsPc, onClick = { onMode(false) }) { Pixel(ADULT, Color.White, 48.dp); Pixel(ADULT, palette.primary, 48.dp) }
            RetroTile(vsPc, onClick = { onMode(true) }) { Pixel(ADULT, Color.White, 48.dp); Pixel(COMPUTER, palette.primary, 48.dp) }
        }
        // game mode: difficulty (only for vs computer)
        if (vsPc) Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // The list position becomes `levelIdx`, so this order must line up with
            // `Level.entries`.
            listOf(BABY, CHILD, ADULT).forEachIndexed { i, spr ->
                RetroTile(levelIdx == i, onClick = { onLevel(i) }) { Pixel(spr, if (levelIdx == i) palette.primary else Color.White, 52.dp) }
            }
        }
        // PLAY button (pulsing)
        val pulse by rememberInfiniteTransition("play").animateFloat(0.55f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), "pulse")
        // Play button; its sprite's alpha swings between 0.55 and 1 every 700 ms, reversing each
        // time.
        Box(
            Modifier.clip(RoundedCornerShape(16.dp)).background(palette.primary).clickable(onClick = onPlay).padding(horizontal = 36.dp, vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) { Pixel(PLAY, Color.Black, 56.dp, Modifier.alpha(pulse)) }
    }
}

/**
 * Selectable tile: a `primary` border plus a 15 % tint when selected, and a grey border otherwise.
 * Bottom alignment lines up sprites whose drawn rows sit at different heights.
 */
@Composable
private fun RetroTile(selected: Boolean, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    val palette = MaterialTheme.colorScheme
    Row(
        Modifier.clip(RoundedCornerShape(10.dp))
            .border(4.dp, if (selected) palette.primary else Color(0xFF3A3D45), RoundedCornerShape(10.dp))
            .background(if (selected) palette.primary.copy(alpha = 0.15f) else Color.Transparent)
            .clickable(onClick = onClick).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom,
    ) { content() }
}

@Composable
private fun Court(game: Pong, vsPc: Boolean, level: Level, onBackToMenu: () -> Unit) {
    val palette = MaterialTheme.colorScheme
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // Equal sides count as portrait. The court's long axis follows the screen's longer side.
        val portrait = maxHeight >= maxWidth
        val density = LocalDensity.current
        val shortPx: Float; val longPx: Float
        with(density) { shortPx = (if (portrait) maxWidth else maxHeight).toPx(); longPx = (if (portrait) maxHeight else maxWidth).toPx() }
        // Worked example for a 1080×2340 px portrait screen: ball radius 23.76 px and paddle
        // thickness 32.4 px.
        val ballPx = shortPx * 0.022f
        val paddleT = shortPx * 0.03f
        // Ball radius in unit court coordinates for each axis. In the example, rU = 0.022 and rV ≈
        // 0.0102. The pV below is (32.4 + 32.4) / 2340 ≈ 0.0277, which matches the drawn paddle's
        // margin plus thickness.
        val rU = ballPx / shortPx
        val rV = ballPx / longPx
        // depth of a paddle's face from its end of the court, in v units
        val pV = (0.03f * shortPx + paddleT) / longPx

        // game loop (runs while this Court is composed for this mode/orientation)
        LaunchedEffect(vsPc, portrait, level) {
            // The config is read once per launch. The effect's keys restart the loop, so a change
            // of level, mode or orientation gives fresh values and a fresh timestamp.
            val cfg = level.config
            // A level without `gapU` falls back to the paddle length plus the ball radius, for
            // example 0.22 + 0.022 = 0.242.
            val effGap = cfg.gapU ?: (PADDLE + rU)
            // Seeding `last` from a real frame keeps the first dt small rather than measuring from
            // zero.
            var last = withFrameNanos { it }
            while (true) {
                val now = withFrameNanos { it }
                // dt is frame-timestamp difference in seconds, for example 16 666 667 ns → 0.0167
                // s. It includes the delay below, so `step` sees the real elapsed time.
                val dt = (now - last) / 1_000_000_000f
                last = now
                // `PADDLE / 2f` is half the paddle length in u (0.11).
                game.step(dt, PADDLE / 2f, rU, rV, pV, cfg.serveSpeed, cfg.rally, cfg.aiSpeed, cfg.tolerance, cfg.reactionS,
                    cfg.predErrU, effGap, cfg.oscU, cfg.oscHz, vsPc, cfg.maxVy)
                // Suspends between steps. When the effect is cancelled (on recomposition with new
                // keys or on leaving the screen), the loop ends at this or the frame-wait
                // suspension point.
                kotlinx.coroutines.delay(16)
            }
        }

        // touch input on the court (re-installed when mode, orientation or level change)
        Box(
            Modifier.fillMaxSize().pointerInput(vsPc, portrait, level) {
                // The keys restart the handler so it reads the current level, orientation and mode
                // rather than values captured at first install.
                courtTouch(game, level, portrait, vsPc)
            },
            contentAlignment = Alignment.TopStart,
        ) {
            // Reads `game.you`, `game.them`, `game.bu` and `game.bv` each time it draws.
            Canvas(Modifier.fillMaxSize()) {
                // centre dashed line across the court
                drawLine(
                    color = Color(0xFF3A3D45),
                    start = courtPoint(portrait, 0f, 0.5f), end = courtPoint(portrait, 1f, 0.5f),
                    strokeWidth = 6f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(18f, 18f)),
                )
                // This margin and `paddleT` are the same figures that make up `pV`, so the drawn
                // paddle face sits where the game's v limit expects it.
                val margin = shortPx * 0.03f
                val len = shortPx * PADDLE
                fun paddle(center: Float, atFar: Boolean, color: Color) {
                    // `courtPoint` with v = 0 gives the screen position of u along the short edge.
                    // Subtracting half the length turns the centre into the rectangle's leading
                    // corner.
                    val main = courtPoint(portrait, center, 0f).let { if (portrait) it.x else it.y } - len / 2f
                    // The far paddle sits against the long edge's end (bottom in portrait, right
                    // in landscape), which is v near 1.
                    val across = if (atFar) longPx - margin - paddleT else margin
                    val pos = if (portrait) Offset(main, across) else Offset(across, main)
                    val size = if (portrait) Size(len, paddleT) else Size(paddleT, len)
                    drawRoundRect(color, pos, size, CornerRadius(4f))
                }
                // Your paddle is drawn at the far end, matching your score at the bottom or right.
                paddle(game.you, true, palette.primary)
                paddle(game.them, false, Color.White)
                drawCircle(Color.White, ballPx, courtPoint(portrait, game.bu, game.bv))
            }

            // In two-player games the far score is turned 180° so the opponent reads it upright.
            val courtFlip = if (!vsPc) 180f else 0f

            // scores: big numerals at each end of the court
            if (portrait) {
                // Only the portrait top score is rotated; in landscape both labels stay unrotated.
                scoreLabel(game.themScore, Modifier.align(Alignment.TopCenter).padding(top = 40.dp).rotate(courtFlip))
                scoreLabel(game.youScore, Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp))
            } else {
                scoreLabel(game.themScore, Modifier.align(Alignment.CenterStart).padding(start = 64.dp))
                scoreLabel(game.youScore, Modifier.align(Alignment.CenterEnd).padding(end = 64.dp))
            }

            // `winner` is matched against the strings "you" and "them". Any other non-null value
            // shows the white adult sprite with no primary color.
            val winner = game.winner
            val p by rememberInfiniteTransition("serve").animateFloat(0.4f, 1f, infiniteRepeatable(tween(600), RepeatMode.Reverse), "p")
            if (winner != null) {
                // victory overlay with two pixel-art choices: rematch, or back to the menu
                Column(
                    Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.85f), RoundedCornerShape(16.dp)).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    val youWon = winner == "you"
                    // The computer icon appears only when the opponent wins a game against the
                    // computer; a two-player opponent win shows the adult sprite.
                    val iconSpr = if (winner == "them" && vsPc) COMPUTER else ADULT
                    val winColor = if (youWon) palette.primary else Color.White
                    Pixel(iconSpr, winColor, 72.dp)
                    Text("WIN!", color = winColor, fontSize = 40.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, letterSpacing = 6.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        // rematch — a fresh first-to-7 series
                        Box(Modifier.clip(RoundedCornerShape(12.dp)).background(palette.primary).clickable { game.reset() }.padding(12.dp)) { Pixel(PLAY, Color.Black, 36.dp) }
                        // back to the main menu
                        Box(Modifier.clip(RoundedCornerShape(12.dp)).border(3.dp, Color.White, RoundedCornerShape(12.dp)).clickable(onClick = onBackToMenu).padding(12.dp)) { Pixel(GRID, Color.White, 36.dp) }
                    }
                }
            } else if (game.serving) {
                // A total score of zero marks the first serve of a series, so the longer hint with
                // the target score is shown once per series.
                val hint = if (game.youScore + game.themScore == 0) "Tap to start · first to $WIN_SCORE" else "Tap to serve"
                Text(
                    hint, modifier = Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.8f)).padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Color.White, fontSize = 18.sp,
                )
            }
        }
    }
}

// Map a court coordinate (u = across the short edge, v = depth, opponent→you) to screen.
private fun DrawScope.courtPoint(portrait: Boolean, u: Float, v: Float): Offset =
    if (portrait) Offset(size.width * u, size.height * v) else Offset(size.width * v, size.height * u)
