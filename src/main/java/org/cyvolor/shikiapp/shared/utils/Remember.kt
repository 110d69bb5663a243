/*
 * Context-bound helpers for Compose. One checks whether the app's web links are verified and opens
 * the app's open-by-default settings; the other shows short toasts. The remember functions create
 * each helper once per LocalContext value.
 */
package org.cyvolor.shikiapp.shared.utils

import android.content.Context
import android.content.Intent
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes

/**
 * isVerified returns true on Android versions before 12, or when no activity of this package
 * handles a view intent for the base URL, or when no host is in DOMAIN_STATE_NONE. A missing user
 * state or host map also counts as verified, through the != false check.
 */
class VerifiedDomain(private val context: Context) {
    // The sign-in redirect uses a custom scheme: only the site's web links, when the app declares them, need verifying.
    fun isVerified() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_VIEW, Uri.parse(ApiRoutes.DEFAULT_BASE_URL)).setPackage(context.packageName), 0
    ).isEmpty() || context.getSystemService(DomainVerificationManager::class.java).getDomainVerificationUserState(context.packageName)
        ?.hostToStateMap?.values?.none { it == DomainVerificationUserState.DOMAIN_STATE_NONE } != false

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the activity start even when the context is not an Activity.
     */
    fun onSettingsLaunch() = context.startActivity(
        Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

class ToastState(private val context: Context) {
    fun show(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

@Composable
fun rememberVerifiedDomain(): VerifiedDomain {
    val context = LocalContext.current
    return remember(context) { VerifiedDomain(context) }
}

@Composable
fun rememberToastState(): ToastState {
    val context = LocalContext.current
    return remember(context) { ToastState(context) }
}
