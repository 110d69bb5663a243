package org.cyvolor.shikiapp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import java.net.HttpURLConnection
import java.net.URL
import org.cyvolor.shikiapp.shared.di.Preferences
import org.cyvolor.shikiapp.shared.di.preferences
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes
import org.cyvolor.shikiapp.stubs.StandIn
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The stand-in, up before the activity starts; the app points at it.
class StandInRule : ExternalResource() {
    override fun before() {
        // Preferences must exist before baseUrl is set, and both before MainActivity starts, which
        // rule order 0 ensures.
        preferences = Preferences(RuntimeEnvironment.getApplication())
        preferences.baseUrl = StandIn.start()
    }

    // Runs what the app still posted: paging's static UI dispatcher would otherwise wait forever in the next test.
    override fun after() {
        shadowOf(Looper.getMainLooper()).idle()
        StandIn.stop()
    }
}

// MainActivity against the stand-in, on a tall Russian phone: under Robolectric an AlertDialog holding text
// fields never lets Compose go idle on a 740dp-high screen.
@Config(qualifiers = "ru-w320dp-h2000dp")
abstract class UiSetup {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Substring match. gone = true waits until no node contains the text, false until at least one
     * does. Fails after 10 s.
     */
    fun waitFor(text: String, gone: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() == gone
    }

    fun click(text: String) {
        waitFor(text)
        // Clicks the first exact match, although waitFor accepted a substring.
        rule.onAllNodesWithText(text).onFirst().performClick()
    }

    // The buttons inside the item showing this text, and the n-th of them
    fun buttons(text: String) = rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(text)))

    /**
     * n counts in semantics-tree order.
     */
    fun button(text: String, n: Int = 0): SemanticsNodeInteraction = buttons(text)[n]

    // The browser's redirect back to the app carries the code.
    fun signIn() {
        // Opens the auth URL by hand and stops at the redirect. Its Location is the app's callback
        // carrying the code.
        val connection = URL(ApiRoutes.authUri).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))
        // Delivered as a new intent on the UI thread, as when the browser returns to the running
        // activity.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, redirect) }
        // The user's name appears once sign-in has finished.
        waitFor("Тестер")
    }
}
