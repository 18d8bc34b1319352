// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth, which no registry here serves):
// a provider's token handed to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth

class AuthCredential internal constructor(
    val provider: String,
    internal val idToken: String?,
)
