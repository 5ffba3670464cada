/*
 * Lets a person drive the real activity under Robolectric by text commands, acting as the system
 * for VPN consent and for services. Each command is followed by runServices and waitForIdle so
 * intents started by the app are delivered before the next line. A failing command is printed and
 * the loop continues.
 */
package world.osaimdev.vpn

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import world.osaimdev.vpn.vpn.VpnForegroundService

/**
 * The app's host (tools/host.sh), outside the test run: Robolectric launches OsaimApp and
 * MainActivity from the manifest, and this acts as the device for the user, one command a line
 * from standard input:
 *   tap TEXT | type LABEL=TEXT | vpn allow|deny | wait SECONDS | shot FILE.png
 * As the system does, it runs the services that the app starts, and ends those that stop.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class DeviceHost {
    /**
     * Launches MainActivity for the whole run.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * One controller is kept across commands, so later intents reach the same service instance
     * until it stops itself.
     */
    private var service: ServiceController<VpnForegroundService>? = null

    @Test fun run() {
        // Reads until end of input.
        for (line in generateSequence(::readLine)) {
            val (command, arg) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            println("> $line")
            runCatching {
                when (command) {
                    "tap" -> compose.onAllNodes(hasText(arg, substring = true) or hasContentDescription(arg))
                        .onFirst().performClick()
                    "type" -> arg.split("=", limit = 2).let { (label, text) ->
                        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
                    }
                    "vpn" -> {
                        // After "allow", prepare returns null, so the connect() in the consent
                        // callback starts the service instead of asking again.
                        if (arg == "allow") ShadowVpnService.setPrepareResult(null)
                        shadowOf(compose.activity).run {
                            receiveResult(nextStartedActivityForResult.intent, if (arg == "allow") RESULT_OK else RESULT_CANCELED, null)
                        }
                    }
                    "wait" -> repeat(arg.toInt() * 10) {
                        Thread.sleep(100)
                        shadowOf(Looper.getMainLooper()).idleFor(100, MILLISECONDS)
                        compose.mainClock.advanceTimeBy(100)
                        runServices()
                    }
                    "shot" -> compose.activity.window.decorView.let { v ->
                        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                        v.draw(Canvas(bitmap))
                        File(arg).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                    else -> error("unknown command")
                }
                runServices()
                compose.waitForIdle()
            }.onFailure { println("! $line: $it") }
        }
    }

    /**
     * Delivers each queued startService intent in order, creating the service on the first one.
     * Once the service has called stopSelf, it is destroyed and forgotten, so the next start
     * creates a fresh one.
     */
    private fun runServices() {
        while (true) {
            val intent = shadowOf(compose.activity.application).nextStartedService ?: break
            (service ?: Robolectric.buildService(VpnForegroundService::class.java).create().also { service = it })
                .withIntent(intent).startCommand(0, 1)
        }
        if (service?.get()?.let { shadowOf(it).isStoppedBySelf } == true) service = service?.destroy().let { null }
    }
}
