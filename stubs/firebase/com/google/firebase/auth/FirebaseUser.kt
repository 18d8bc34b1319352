// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, which no registry here serves):
// one account of the in-memory FirebaseAuth stand-in.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(
    val email: String?,
    displayName: String?,
) {
    var displayName: String? = displayName
        internal set

    /** Null for an account made through Google sign-in only. */
    @Volatile
    internal var password: String? = null

    /**
     * Only length is checked here; Firebase can also demand a recent sign-in first.
     */
    fun updatePassword(password: String): Task<Void> {
        if (password.length < FirebaseAuth.MIN_PASSWORD) {
            return FirebaseAuth.fail(
                "ERROR_WEAK_PASSWORD",
                "The password is too weak: it needs at least ${FirebaseAuth.MIN_PASSWORD} characters."
            )
        }
        this.password = password
        return Tasks.forResult(null)
    }
}
