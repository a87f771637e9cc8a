package org.pelmevex.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user would, under Robolectric (README: `mvn -q test -Dtest=StartApp`): prints
 * the texts each screen shows and saves its screenshot under target/start/. The first start shows
 * the welcome screen; its enter button leads to unlock; the next start opens on unlock.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun show(step: String) {
        rule.waitForIdle()
        println("== $step")
        rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.forEach { println("  $it") }
                node.children.forEach(::walk)
            }
            walk(root)
        }
        val dir = File("target/start").apply { mkdirs() }
        File(dir, "$step.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    @Test
    fun start() {
        show("1-first-start")
        rule.onNodeWithText(rule.activity.getString(R.string.gate_enter)).performClick()
        show("2-after-enter")
        rule.activityRule.scenario.recreate()
        show("3-next-start")
    }
}
