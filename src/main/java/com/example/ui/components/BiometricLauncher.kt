/*
 * Starts a biometric unlock for the lock screen and reports the outcome through a shared error
 * state and an unlock callback. BiometricLauncher captures its arguments and forwards each call to
 * onLaunchBiometric. That function clears the old error, then either shows a BiometricPrompt on
 * the given activity or sets an unavailable message. Prompt callbacks run on the main executor, so
 * they update the Compose state and call onUnlocked on the main thread.
 */
package com.example.ui.components

import android.content.Context

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.example.data.model.AppLanguage

internal class BiometricLauncher(
    private val activity: FragmentActivity?,
    private val bioAvailable: Boolean,
    private val language: AppLanguage,
    private val context: Context,
    private val fingerprintErrorState: MutableState<String?>,
    private val onUnlocked: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onLaunchBiometric(activity, bioAvailable, language, context, fingerprintErrorState, onUnlocked)
    }
}

/**
 * Shows the biometric prompt, or the "unavailable" message when there is no FragmentActivity or
 * no biometric hardware. A null activity is any context that is not a FragmentActivity.
 */
internal fun onLaunchBiometric(
    activity: FragmentActivity?,
    bioAvailable: Boolean,
    language: AppLanguage,
    context: Context,
    fingerprintErrorState: MutableState<String?>,
    onUnlocked: () -> Unit
) {
    var fingerprintError by fingerprintErrorState

    // Cleared first so that a message from an earlier attempt does not stay on screen during the
    // new prompt.
    fingerprintError = null
    if (activity != null && bioAvailable) {
        val executor = ContextCompat.getMainExecutor(context)
        val prompt = BiometricPrompt(activity, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    onUnlocked()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Pressing the Use PIN button or cancelling is a deliberate exit, so no error
                    // text is shown. Other errors, such as a lockout, show the system's own
                    // message.
                    if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
                        errorCode != BiometricPrompt.ERROR_CANCELED
                    ) {
                        fingerprintError = errString.toString()
                    }
                }

                // Called for a read that did not match. The prompt stays open, so only the message
                // is updated.
                override fun onAuthenticationFailed() {
                    fingerprintError = if (language == AppLanguage.MYANMAR)
                        "Fingerprint မကိုက်ညီပါ" else "Fingerprint not recognized"
                }
            })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(
                    if (language == AppLanguage.MYANMAR) "App ဖွင့်ရန် အထောက်အထားစစ်ဆေးခြင်း"
                    else "Unlock Money Tracker"
                )
                .setSubtitle(
                    if (language == AppLanguage.MYANMAR) "Fingerprint ဖြင့် ဝင်ရောက်" else "Use your fingerprint to open the app"
                )
                .setNegativeButtonText(if (language == AppLanguage.MYANMAR) "PIN သုံးမည်" else "Use PIN")
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                            BiometricManager.Authenticators.BIOMETRIC_WEAK
                )
                .build()
        )
    } else {
        // The fingerprint key only appears when bioAvailable is true. From the lock screen,
        // this branch is therefore reached when the context is not a FragmentActivity.
        fingerprintError = if (language == AppLanguage.MYANMAR)
            "Fingerprint မရနိုင်ပါ — PIN သုံးပါ" else "Fingerprint unavailable — use PIN"
    }
}
