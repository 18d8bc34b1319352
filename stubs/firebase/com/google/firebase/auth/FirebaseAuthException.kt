// Stand-in for com.google.firebase.auth.FirebaseAuthException (Firebase Auth, which no registry here
// serves): the error a refused sign-in, sign-up or password change of the FirebaseAuth stand-in fails with.
package com.google.firebase.auth

class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
