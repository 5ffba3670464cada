/*
 * Defines a dark color palette and a Material 3 theme that applies it to composable content, plus
 * helpers that format bytes, rates, elapsed seconds and country-code flags as display strings.
 */
package world.osaimdev.vpn.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// --- palette ---
val Bg = Color(0xFF0B0B1A)
val Card = Color(0xFF15152B)
val Purple = Color(0xFF7C4DFF)
val Blue = Color(0xFF3D8BFF)
val Muted = Color(0xFF9A9AC0)
val Good = Color(0xFF2BD99F)
val Bad = Color(0xFFFF5470)
val Gradient = Brush.linearGradient(listOf(Purple, Blue))

@Composable
fun OsaimTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Purple,
            secondary = Blue,
            background = Bg,
            onBackground = Color.White,
            surface = Card,
            onSurface = Color.White,
        ),
        content = content,
    )
}

// --- utils ---

fun fmtBytes(b: Long): String {
    var v = b.toDouble()
    val u = listOf("B", "KB", "MB", "GB", "TB")
    var i = 0
    // Divides by 1024 until the value is below 1024 or the unit reaches TB, so 1536 becomes "1.5
    // KB".
    while (v >= 1024 && i < u.size - 1) {
        v /= 1024
        i++
    }
    return "%.1f %s".format(v, u[i])
}

fun fmtSpeed(bps: Long): String = "${fmtBytes(bps)}/s"

fun fmtDuration(s: Long): String {
    // Hours do not wrap at 24, so 90061 seconds formats as "25:01:01".
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return "%02d:%02d:%02d".format(h, m, sec)
}

/**
 * Each uppercased letter is shifted from 'A' onto the regional-indicator block starting at
 * 0x1F1E6, so two letters form one flag.
 */
fun flag(cc: String): String {
    // Regional-indicator flags from country code
    return cc.uppercase().map { String(Character.toChars(0x1F1E6 - 'A'.code + it.code)) }
        .joinToString("")
}
