// Stand-in for com.google.firebase.auth.AuthResult (Firebase Auth, which no registry here serves):
// the outcome of a successful sign-in or sign-up with the in-memory FirebaseAuth stand-in.
package com.google.firebase.auth

/**
 * Holds only user, while Firebase's AuthResult also gives additionalUserInfo and credential.
 */
class AuthResult internal constructor(val user: FirebaseUser?)
