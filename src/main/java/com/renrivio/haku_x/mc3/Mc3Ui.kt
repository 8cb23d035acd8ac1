package com.renrivio.haku_x.mc3

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/** The shared cut corner used by the MC3 containers and controls. */
val CutShape = CutCornerShape(0.dp, 0.dp, 10.dp, 0.dp)

/**
 * Full-screen backdrop: [image] cropped to fill, or a dark gradient when there is none, with the
 * ambient effects and a horizontal shade drawn over it before [content].
 */
@Composable
fun Mc3Backdrop(
    image: ImageBitmap?,
    streaks: Int,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Layers are painted in order: the image or fallback gradient first, then the ambient effects,
    // then the vignette, with the caller's content last and on top.
    Box(modifier = modifier.fillMaxSize().background(Mc3Colors.night), contentAlignment = Alignment.TopStart) {
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Fallback: near-black vertical gradient with a hard step just past the middle.
            Box(
                modifier =
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            0.00f to Color(0xFF030303),
                            0.55f to Color(0xFF141415),
                            0.56f to Color(0xFF0A0A0A),
                            1.00f to Color(0xFF1E0D0D),
                        ),
                    ),
            )
        }
        // The effects sit above the image but under the vignette, so the shade also darkens the
        // motes and streaks.
        AmbientFx(streakCount = streaks)
        // One vignette, from the left rail out to the edge.
        Box(
            modifier =
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        0.00f to Color(0xD9000000),
                        0.50f to Color(0x4D000000),
                        1.00f to Color(0xA6000000),
                    ),
                ),
        )
        content()
    }
}

/**
 * A thin progress bar: a dark cut-corner trough with a red gradient fill, [progress] clamped to 0..1.
 */
@Composable
fun Mc3ProgressBar(progress: Float, modifier: Modifier = Modifier) {
    val shape = CutCornerShape(0.dp, 0.dp, 6.dp, 0.dp)
    Box(
        modifier =
            modifier
                .height(14.dp)
                .clip(shape)
                .background(Color(0xB30B0B0B), shape)
                .border(1.dp, Mc3Colors.steel.copy(alpha = 0.5f), shape),
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(progress.coerceIn(0f, 1f))
                    .background(Brush.horizontalGradient(listOf(Mc3Colors.bloodDeep, Mc3Colors.blood, Mc3Colors.bloodSoft))),
        )
    }
}

/**
 * A cut-corner button. [primary] changes the plate and rim; focus or press lights it red with a
 * glow, and a disabled button is drawn faded.
 */
@Composable
fun Mc3Button(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    // Keyboard or D-pad focus lights the button the same way a press does.
    val armed = focused || pressed

    val face =
        when {
            // The armed check comes first, so a focused or pressed primary button looks the same
            // as any other armed button.
            armed -> Brush.horizontalGradient(listOf(Mc3Colors.bloodDeep, Color(0xE6240808)))
            primary -> Brush.horizontalGradient(listOf(Color(0xE62A0A0A), Color(0xE61A0707)))
            else -> Brush.horizontalGradient(listOf(Color(0xE6191919), Color(0xE60B0B0B)))
        }
    val rim =
        when {
            armed -> SolidColor(Mc3Colors.bloodSoft)
            primary -> Brush.horizontalGradient(listOf(Mc3Colors.blood.copy(alpha = 0.8f), Mc3Colors.steel.copy(alpha = 0.3f)))
            else -> Brush.horizontalGradient(listOf(Mc3Colors.steel.copy(alpha = 0.5f), Mc3Colors.steel.copy(alpha = 0.15f)))
        }

    Box(
        modifier =
            modifier
                .heightIn(min = 48.dp)
                .alpha(if (enabled) 1f else 0.45f)
                .then(if (armed) Modifier.shadow(14.dp, CutShape, ambientColor = Mc3Colors.blood, spotColor = Mc3Colors.blood) else Modifier)
                .clip(CutShape)
                .background(face, CutShape)
                .border(if (armed) 1.5.dp else 1.dp, rim, CutShape)
                .clickable(source, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(horizontal = 24.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = Mc3Type.button)
    }
}

/**
 * A padded, vertically scrolling column over a dark shade that fades towards the right.
 */
@Composable
fun Mc3Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier =
            modifier
                .background(
                    Brush.horizontalGradient(
                        0.00f to Color(0xCC050505),
                        0.70f to Color(0xA6070707),
                        1.00f to Color(0x59070707),
                    ),
                )
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Animated ambient layer: three drifting washes, a field of falling motes and [streakCount]
 * slanted streaks. The seeds are fixed, so the field looks the same on every launch, and all
 * positions wrap around so nothing leaves the screen.
 */
@Composable
fun AmbientFx(streakCount: Int) {
    val sparks = remember {
        // With a fixed seed, all 46 motes get the same values on every launch and every
        // recomposition.
        val rnd = Random(11)
        List(46) {
            Spark(rnd.nextFloat(), rnd.nextFloat(), 1 + rnd.nextInt(3), 1.2f + rnd.nextFloat() * 2.4f, 0.25f + rnd.nextFloat() * 0.6f)
        }
    }
    // Rebuilt whenever the requested number of streaks changes.
    val streaks = remember(streakCount) {
        // Each streak takes its five draws in order from the same seeded sequence. Changing the
        // count therefore keeps the first streaks unchanged and only adds or drops ones at the
        // end.
        val rnd = Random(23)
        List(streakCount) { Streak(rnd.nextFloat(), rnd.nextFloat(), 0.03f + rnd.nextFloat() * 0.05f, 4 + rnd.nextInt(5), 0.8f + rnd.nextFloat() * 1.0f) }
    }

    val phase = rememberInfiniteTransition("mc3-fx")
    // t rises linearly from 0 to 1 every 9 seconds and then jumps back to 0. All motion below is a
    // function of t.
    val t by phase.animateFloat(0f, 1f, infiniteRepeatable(tween(9_000, easing = LinearEasing), RepeatMode.Restart), "mc3-fx-clock")

    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // Three washes drifting right to left, offset in phase. Alpha stays at or below 0.13.
        repeat(3) { i ->
            val u = (t + i / 3f) % 1f
            // As u goes from 0 to 1, the centre moves from 1.15w to -0.15w, so each wash enters
            // and leaves just off-screen.
            val cx = w * (1.15f - u * 1.3f)
            // The vertical centre swings by 0.08h either side of 0.66h.
            val cy = h * (0.66f + 0.08f * sin((u * 2f + i) * PI.toFloat()))
            val radius = h * (0.5f + i * 0.1f)
            // sin(u·π) is 0 at both ends of the sweep, so each wash fades in and out. This means
            // the jump from u=1 back to 0 is invisible. Alpha peaks at 0.13 halfway across.
            val hot = Color(0xFFB4B4B4).copy(alpha = 0.13f * sin(u * PI.toFloat()))
            drawCircle(
                brush = Brush.radialGradient(listOf(hot, Color.Transparent), center = Offset(cx, cy), radius = radius),
                radius = radius,
                center = Offset(cx, cy),
            )
        }

        // Ambient motes, small and faint, twinkling as they wrap around the field.
        sparks.forEach { spark ->
            // About half as many laps across as down, but whole ones, so the restart of t doesn't show.
            val x = (((spark.x - t * ((spark.laps + 1) / 2)) % 1f) + 1f) % 1f
            // Kotlin's % keeps the sign of the dividend, so a second +1 and % are needed to land
            // in 0..1. For example, -0.3 % 1 = -0.3, then +1 gives 0.7, and % 1 leaves 0.7.
            val y = (((spark.y - t * spark.laps) % 1f) + 1f) % 1f
            // Twinkle stays between 0.2 and 1.0. The spark.x term puts motes out of step with one
            // another.
            val twinkle = 0.6f + 0.4f * sin((t * spark.laps * 2f + spark.x * 3f) * PI.toFloat())
            // Radius and stroke are scaled by density so they keep the same physical size across
            // screens.
            drawCircle(
                color = Mc3Colors.steel.copy(alpha = spark.alpha * twinkle * 0.6f),
                radius = spark.radius * density,
                center = Offset(x * w, y * h),
            )
        }

        // Streaks: short, slightly slanted lines falling down the screen.
        streaks.forEach { line ->
            val y = (((line.y + t * line.laps) % 1f) + 1f) % 1f
            val top = y * h
            // The length is a fraction of the height. Near the bottom of the wrap, a streak can
            // reach past the bottom edge.
            val bottom = top + line.length * h
            val x = line.x * w
            // The end is shifted left by 15% of the streak's length, which gives the slant. For
            // example, a 100px streak ends 15px left of where it starts.
            drawLine(
                brush = Brush.verticalGradient(listOf(Color.Transparent, Color(0xFFC4C4C4).copy(alpha = 0.4f), Color.Transparent), top, bottom),
                start = Offset(x, top),
                end = Offset(x - (bottom - top) * 0.15f, bottom),
                strokeWidth = line.width * density,
            )
        }
    }
}
