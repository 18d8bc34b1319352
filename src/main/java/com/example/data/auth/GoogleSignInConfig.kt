package com.example.data.auth

/** Google Sign-In client configuration values. */
object GoogleSignInConfig {
    /**
     * Passed as the server client ID. A blank value makes requestGoogleSignIn fail without opening
     * the picker.
     */
    const val GOOGLE_WEB_CLIENT_ID: String = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
}
