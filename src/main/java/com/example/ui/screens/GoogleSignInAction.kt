/*
 * Runs one Google sign-in attempt from a screen and reports the outcome through callbacks and
 * toasts. If GoogleSignInHelper is not configured, it reuses an e-mail already typed into the
 * shared email state or else opens the manual dialog. Otherwise it requests a credential and sends
 * its ID token to FirebaseAuthManager. Only when that succeeds is the credential id passed on as
 * the pending Google e-mail.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.auth.FirebaseAuthManager
import com.example.data.auth.GoogleSignInHelper
import com.example.data.auth.GoogleSignInResult
import com.example.data.model.AppLanguage

internal suspend fun googleSignIn(
    ctx: Context,
    onSetPendingGoogleEmail: (String) -> Unit,
    language: AppLanguage,
    launchGooglePicker: () -> Unit,
    onShowGoogleSignInDialog: () -> Unit,
    email: MutableState<String>
) {
    // Without a configured Google client, fall back to the typed e-mail or the manual dialog
    if (!GoogleSignInHelper.isConfigured) {
        if (email.value.isNotBlank() && email.value.contains("@")) {
            onSetPendingGoogleEmail(email.value.trim())
            return
        }
        onShowGoogleSignInDialog()
        return
    }
    when (val googleResult = GoogleSignInHelper.requestGoogleSignIn(ctx)) {
        is GoogleSignInResult.VerifiedGoogle -> {
            val googleIdToken = googleResult.credential.idToken
            val firebaseResult = FirebaseAuthManager.signInWithGoogleIdToken(googleIdToken)
            if (firebaseResult.isSuccess) {
                onSetPendingGoogleEmail(googleResult.credential.id)
                Toast.makeText(
                    ctx,
                    if (language == AppLanguage.MYANMAR) "Google အကောင့် စစ်ဆေးအတည်ပြုပြီးပါပြီ" else "Google account verified",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(
                    ctx,
                    if (language == AppLanguage.MYANMAR) "Google ဝင်ရောက်မှု မအောင်မြင်ပါ" else "Google sign-in failed",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        is GoogleSignInResult.Failed -> Toast.makeText(ctx, googleResult.message, Toast.LENGTH_LONG).show()
        is GoogleSignInResult.Unexpected -> {
            // The raw result type is shown before the account picker is launched, so the user sees
            // why the normal flow was skipped.
            Toast.makeText(ctx, "type=${googleResult.type}", Toast.LENGTH_LONG).show()
            // Fallback: let the user pick an account via the account picker
            launchGooglePicker()
        }
        // A cancelled prompt does nothing, so no pending e-mail is set and no toast is shown.
        GoogleSignInResult.Cancelled -> Unit
    }
}
