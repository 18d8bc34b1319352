/*
 * Wraps Firebase Auth sign-in, sign-up, password change and sign-out as coroutine calls. Each
 * public suspend method runs its Firebase task through call, which turns thrown errors into a
 * failed Result, and through Task.await, which suspends until the task's completion listener
 * fires. isConfigured detects a missing Firebase setup. currentUser and signOut check it first and
 * quietly do nothing, while the other calls let the getInstance failure become their failed
 * Result.
 */
package com.example.data.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.Executor
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * E-mail/password and Google (ID token) accounts through Firebase Auth. Every call reports failures
 * in its [Result]; the exception's message is the one Firebase gives.
 */
object FirebaseAuthManager {

    /** Firebase Auth is usable only when the Firebase app has been set up for this build. */
    fun isConfigured(): Boolean = runCatching { FirebaseAuth.getInstance() }.isSuccess

    /**
     * Null both when nobody is signed in and when Firebase is not set up; isConfigured tells the
     * two apart.
     */
    val currentUser: FirebaseUser?
        get() = if (isConfigured()) FirebaseAuth.getInstance().currentUser else null

    suspend fun signInWithEmail(email: String, password: String): Result<FirebaseUser> = call {
        // A task that succeeds but whose result holds no user still fails: error throws
        // IllegalStateException, which call turns into a failed Result.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).await().user
            ?: error("Sign-in returned no user")
    }

    suspend fun signUpWithEmail(email: String, password: String): Result<FirebaseUser> = call {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).await().user
            ?: error("Sign-up returned no user")
    }

    suspend fun signInWithGoogleIdToken(idToken: String): Result<FirebaseUser> = call {
        // Only the ID token is given; the access-token argument is null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        FirebaseAuth.getInstance().signInWithCredential(credential).await().user
            ?: error("Google sign-in returned no user")
    }

    suspend fun updatePassword(newPassword: String): Result<Unit> = call {
        val user = FirebaseAuth.getInstance().currentUser ?: error("No signed-in user")
        user.updatePassword(newPassword).await()
        // The task's own result is dropped so the Result carries Unit.
        Unit
    }

    fun signOut() {
        if (isConfigured()) FirebaseAuth.getInstance().signOut()
    }

    /** Runs [block], turning any failure except coroutine cancellation into a failed [Result]. */
    private suspend fun <T> call(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled caller stops instead of getting a failed Result;
        // the Exception branch below would otherwise swallow it.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Waits for the task without blocking a thread; its listener runs on the completing thread. */
    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
        addOnCompleteListener(Executor { it.run() }) { task ->
            val error = task.exception
            when {
                // A cancelled Firebase task cancels this coroutine, so await throws
                // CancellationException, which call passes on.
                task.isCanceled -> cont.cancel()
                error != null -> cont.resumeWithException(error)
                else -> cont.resume(task.result)
            }
        }
    }
}
