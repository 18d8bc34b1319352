/*
 * Requests a Google ID token through Credential Manager and turns every outcome into a
 * GoogleSignInResult rather than throwing, except for coroutine cancellation. The client ID is
 * checked first, then one Google ID option is sent, and the returned credential is sorted into
 * verified, unexpected or failed, with exceptions mapped to cancelled or failed.
 */
package com.example.data.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.util.concurrent.CancellationException

/**
 * Starts Google Sign-In via the Credential Manager API and returns the
 * resulting [GoogleIdTokenCredential] wrapped in a [GoogleSignInResult].
 */
object GoogleSignInHelper {

    /**
     * Checks only that the client ID is not blank, not that it is well formed.
     */
    val isConfigured: Boolean
        get() = GoogleSignInConfig.GOOGLE_WEB_CLIENT_ID.isNotBlank()

    /**
     * Shows the Google account picker / one-tap sheet.
     */
    suspend fun requestGoogleSignIn(context: Context): GoogleSignInResult {
        // With no ID the request is never built, and callers get this fixed code.
        if (!isConfigured) return GoogleSignInResult.Failed("GOOGLE_NOT_CONFIGURED")
        return try {
            val googleIdOption = GetGoogleIdOption.Builder()
                .setServerClientId(GoogleSignInConfig.GOOGLE_WEB_CLIENT_ID)
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(false)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()
            val response = CredentialManager.create(context).getCredential(context, request)
            val credential = response.credential

            // A Google credential may arrive either already typed or as a CustomCredential whose
            // data bundle must be parsed.
            if (credential is GoogleIdTokenCredential) {
                GoogleSignInResult.VerifiedGoogle(credential)
            } else if (
                credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                try {
                    GoogleSignInResult.VerifiedGoogle(
                        GoogleIdTokenCredential.createFrom(credential.data)
                    )
                } catch (e: GoogleIdTokenParsingException) {
                    GoogleSignInResult.Failed("GOOGLE_ID_TOKEN_PARSE_FAILED: ${e.message}")
                }
            } else {
                // Any other credential is reported by its class name and type string.
                GoogleSignInResult.Unexpected(
                    credential.javaClass.simpleName,
                    credential.type
                )
            }
        } catch (e: CancellationException) {
            // Kotlin's coroutine CancellationException is this same class, so rethrowing keeps
            // cancellation from being absorbed by the generic handler below.
            throw e
        } catch (e: Exception) {
            // Matched by text, so an exception such as GetCredentialCancellationException, or any
            // message containing "cancel", becomes Cancelled rather than Failed.
            if (e.message?.contains("cancel", ignoreCase = true) == true ||
                e.javaClass.simpleName.contains("Cancellation", ignoreCase = true)
            ) {
                GoogleSignInResult.Cancelled
            } else {
                GoogleSignInResult.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }
}
