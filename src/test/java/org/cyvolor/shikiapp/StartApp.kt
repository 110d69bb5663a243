package org.cyvolor.shikiapp

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// The start command (README): the stand-in on 127.0.0.1, MainActivity under Robolectric, a PNG of its screen
// and the texts on it. Not a test: surefire runs it only when named.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val texts = { rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes() }
        // Any text at all means the first screen has composed. The wait gives up after 10 s.
        rule.waitUntil(10_000) { texts().isNotEmpty() }
        val png = File("target/start.png").absoluteFile
        // target/ may not exist yet.
        png.parentFile.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $png")
        texts().flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  $it") }
    }
}
