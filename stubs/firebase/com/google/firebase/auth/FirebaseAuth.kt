// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, which no registry here serves).
// A plain sign-in service kept in this process's memory: e-mail/password accounts and Google ID-token
// sign-in, with only the members FirebaseAuthManager calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.Base64

class FirebaseAuth private constructor() {

    /** Accounts by lower-cased e-mail. */
    private val accounts = HashMap<String, FirebaseUser>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.trim().lowercase()
        if (!EMAIL.matches(key)) {
            return fail("ERROR_INVALID_EMAIL", "The e-mail address \"$email\" is not a valid address.")
        }
        if (password.length < MIN_PASSWORD) {
            return fail("ERROR_WEAK_PASSWORD", "The password is too weak: it needs at least $MIN_PASSWORD characters.")
        }
        val user = FirebaseUser(key, null)
        user.password = password
        val taken = synchronized(accounts) { accounts.putIfAbsent(key, user) != null }
        if (taken) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The e-mail address $key is already used by another account.")
        }
        return signedIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.trim().lowercase()
        val user = synchronized(accounts) { accounts[key] }
            ?: return fail("ERROR_USER_NOT_FOUND", "No account exists for $key.")
        if (user.password != password) {
            return fail("ERROR_WRONG_PASSWORD", "The password is wrong for $key, or the account has no password.")
        }
        return signedIn(user)
    }

    /** Signs in with a Google ID token: the account is the token's "email" claim, created on first use. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // Only the payload is decoded. Firebase has its service verify the token, which this stub
        // never does.
        val claims = try {
            val payload = credential.idToken.orEmpty().split('.')[1]
            JSONObject(String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8))
        } catch (e: Exception) {
            return fail("ERROR_INVALID_CREDENTIAL", "The ${credential.provider} ID token is malformed.")
        }
        val key = claims.optString("email").trim().lowercase()
        if (!EMAIL.matches(key)) {
            return fail("ERROR_INVALID_CREDENTIAL", "The ${credential.provider} ID token carries no e-mail address.")
        }
        val name = claims.optString("name").takeIf { it.isNotBlank() }
        val user = synchronized(accounts) {
            accounts.getOrPut(key) { FirebaseUser(key, name) }
        }
        if (user.displayName == null) user.displayName = name
        return signedIn(user)
    }

    fun signOut() {
        currentUser = null
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        // The task is already complete when returned, unlike Firebase's, which completes after a
        // server call.
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        internal const val MIN_PASSWORD = 6
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /**
         * Every failure here is a plain FirebaseAuthException. Firebase raises subclasses such as
         * FirebaseAuthWeakPasswordException, so checks on those types never match here.
         */
        internal fun <T> fail(code: String, message: String): Task<T> =
            Tasks.forException(FirebaseAuthException(code, message))
    }
}
