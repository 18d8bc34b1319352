// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Auth, which no registry here serves):
// wraps a Google ID token as a credential for the in-memory FirebaseAuth stand-in.
package com.google.firebase.auth

object GoogleAuthProvider {
    /**
     * The access token is dropped here; Firebase's credential keeps both.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential("Google", idToken)
}
