package com.renrivio.haku_x

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: starts the app as Android does (the manifest's launcher intent, HakuXApplication,
 * LauncherActivity) on Robolectric, prints the text on its first screen and writes a picture of it
 * to target/start.png. Run it with the command in README.md; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
class StartApp {
    // Compose's test clock drives the frames, so the screen's endless animations let the looper settle.
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<LauncherActivity>(intent).use { it.onActivity(::show) }
    }

    private fun show(activity: LauncherActivity) {
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        val root = activity.window.decorView
        fun compose(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        println("On screen (${activity.javaClass.simpleName}):")
        compose(root)?.semanticsOwner?.getAllSemanticsNodes(true)?.forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        }

        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val out = File("target/start.png")
        out.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${out.absolutePath}")
    }
}
