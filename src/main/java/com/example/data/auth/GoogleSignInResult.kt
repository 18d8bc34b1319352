package com.example.data.auth

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

// Result model for a Google Credential Manager sign-in attempt.
sealed class GoogleSignInResult {
    /** Selected credential is a verifiable Google ID token. */
    data class VerifiedGoogle(val credential: GoogleIdTokenCredential) : GoogleSignInResult()

    /** An unexpected (non-Google) credential type was returned. */
    data class Unexpected(val className: String, val type: String) : GoogleSignInResult()

    /** Sign-in was cancelled before an ID token was obtained. */
    object Cancelled : GoogleSignInResult()
    /**
     * Message is the exception text, the class name, or a fixed code such as
     * GOOGLE_NOT_CONFIGURED.
     */
    data class Failed(val message: String) : GoogleSignInResult()
}
