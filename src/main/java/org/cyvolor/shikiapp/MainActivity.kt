/*
 * Hosts the whole Compose UI and forwards OAuth authorization codes from incoming intents into the
 * shared authCodes flow. onCreate makes sure the global preferences exist before App() reads them.
 * Only the first creation reads the launch intent, while later redirects arrive through
 * onNewIntent.
 */
package org.cyvolor.shikiapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.cyvolor.shikiapp.shared.App
import org.cyvolor.shikiapp.shared.di.Preferences
import org.cyvolor.shikiapp.shared.di.authCodes
import org.cyvolor.shikiapp.shared.di.preferences

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading an unset lateinit property throws, so runCatching turns that into a check, and
        // an activity re-created in the same process keeps the instance it already has.
        if (runCatching { preferences }.isFailure) preferences = Preferences(applicationContext)
        // A restored state means the launch intent was handled before, and passing it again would
        // emit the same code twice.
        if (savedInstanceState == null) passCode(intent)
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        passCode(intent)
    }

    // The browser's sign-in redirect (org.cyvolor.shikiapp://oauth?code=...) carries the authorization code.
    private fun passCode(intent: Intent) {
        // Intents without data or without a code parameter do nothing. Because authCodes replays
        // one value, a collector that subscribes after this call still receives the most recent
        // code.
        intent.data?.getQueryParameter("code")?.let { authCodes.tryEmit(it) }
    }
}
