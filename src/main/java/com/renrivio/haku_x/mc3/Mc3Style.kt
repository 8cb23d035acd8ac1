package com.renrivio.haku_x.mc3

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The MC3 screens' palette: a near-black night, cold steel and three shades of blood red. */
object Mc3Colors {
    val night = Color(0xFF050506)
    val steel = Color(0xFFB8C0C8)
    val bloodDeep = Color(0xFF5A0A0A)
    val blood = Color(0xFFB01515)
    val bloodSoft = Color(0xFFE04848)
}

object Mc3Type {
    // Light on the dark plates, spaced out like stencilled lettering.
    val button = TextStyle(color = Color(0xFFECECEC), fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
}

/** A falling mote of the ambient layer: position as a fraction of the screen, [laps] per cycle. */
class Spark(val x: Float, val y: Float, val laps: Int, val radius: Float, val alpha: Float)

/** A slanted streak of the ambient layer; [length] is a fraction of the height, [width] in dp. */
class Streak(val x: Float, val y: Float, val length: Float, val laps: Int, val width: Float)
