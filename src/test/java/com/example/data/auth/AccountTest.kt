/*
 * Drives sign-up, sign-in, sign-out, password change and Google sign-in through a
 * TrackerViewModel, and checks both its state and the sync stream. The result helper turns each
 * callback answer into a pair and waits for it while idling the main looper. Sync for an account
 * counts as started once the local server sees a subscriber on the topic derived from the e-mail,
 * and as stopped once it sees none.
 */
package com.example.data.auth

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.data.SyncTestBase
import com.example.data.model.AppLanguage
import com.example.data.sync.FirestoreSyncManager
import com.example.data.sync.SyncStatus
import com.example.stubs.ShadowCredentialManager
import com.example.ui.screens.googleSignIn
import com.example.ui.viewmodel.TrackerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** E-mail and Google accounts through the view model; signing in starts sync for the account. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : SyncTestBase() {
    /**
     * JUnit builds a new instance for each test, so every test gets its own view model.
     */
    private val vm = TrackerViewModel(ApplicationProvider.getApplicationContext())

    @Test fun signUpThenSignInRefusingWrongPasswordAndBadEmail() {
        val email = "acct.one@example.com"
        assertEquals(true to "Account created successfully ($email)", result { vm.signUpWithEmail(" Acct.One@example.com", "secret1", it) })
        assertEquals(email, vm.userEmail.value)
        vm.logoutAccount()

        // An address without a domain is refused with exactly this message.
        assertEquals(false to "Invalid email address (မှန်ကန်သော Email ဖြစ်ရပါမည်)", result { vm.signInWithEmail("acct.one", "secret1", it) })
        val wrong = result { vm.signInWithEmail(email, "secret2", it) }
        assertFalse(wrong.first)
        assertTrue(wrong.second, wrong.second.contains("password is wrong"))
        assertNull(vm.userEmail.value)

        assertEquals(true to "Signed in successfully ($email)", result { vm.signInWithEmail(email, "secret1", it) })
        assertEquals(email, vm.userEmail.value)
        // Signing in starts listening on the account's topic, which shows here as a subscriber on
        // the server.
        assertTrue("sync for the account", waitFor { server.subscriberCount(topicOf(email)) > 0 })
    }

    @Test fun signOutClearsTheAccountAndStopsSync() {
        val email = "acct.two@example.com"
        assertTrue(result { vm.signUpWithEmail(email, "secret1", it) }.first)
        assertTrue(waitFor { server.subscriberCount(topicOf(email)) > 0 })
        vm.logoutAccount()
        assertNull(vm.userEmail.value)
        assertNull(vm.userName.value)
        assertNull(FirebaseAuthManager.currentUser)
        assertEquals(SyncStatus.IDLE, FirestoreSyncManager.syncStatus.value)
        // The subscriber count drops to zero only once the app has closed its stream, so the test
        // waits for it.
        assertTrue("stream closed", waitFor { server.subscriberCount(topicOf(email)) == 0 })
    }

    @Test fun changePasswordRefusesAShortOneAndTheNewOneSignsIn() {
        val email = "acct.three@example.com"
        // English is chosen so that the messages asserted below match; a Google login with only a
        // typed address leaves no account whose password could change.
        vm.setLanguage(AppLanguage.ENGLISH)
        vm.logoutAccount()
        vm.loginWithGoogleAccount("typed.only@example.com")
        assertFalse("no signed-in account to change", result { vm.changePassword("secret9", it) }.first)
        assertTrue(result { vm.signUpWithEmail(email, "secret1", it) }.first)
        assertEquals(false to "Password must be at least 6 characters", result { vm.changePassword("abc", it) })
        assertEquals(true to "Password updated successfully", result { vm.changePassword("secret9", it) })
        vm.logoutAccount()
        // After the change, the old password no longer signs in.
        assertFalse(result { vm.signInWithEmail(email, "secret1", it) }.first)
        assertTrue(result { vm.signInWithEmail(email, "secret9", it) }.first)
    }

    @Test fun googleSignInWithTheDeviceAccountSignsInAndStartsSync() {
        val email = "google.user@example.com"
        // With no device account, googleSignIn must end without signing in; the picker and
        // typed-address fallbacks fail the test if they are reached.
        ShadowCredentialManager.setAccount(null)
        runGoogleSignIn()
        assertNull("picker dismissed: still signed out", vm.userEmail.value)

        ShadowCredentialManager.setAccount(email, "Google User")
        // The account is cleared even on failure, so it cannot leak into another test.
        try { runGoogleSignIn() } finally { ShadowCredentialManager.setAccount(null) }
        assertEquals(email, vm.userEmail.value)
        assertEquals(email, FirebaseAuthManager.currentUser?.email)
        assertTrue("sync for the account", waitFor { server.subscriberCount(topicOf(email)) > 0 })
    }

    private fun runGoogleSignIn() {
        // Launched on the main dispatcher, so it only advances while waitFor idles the main
        // looper.
        val job = CoroutineScope(Dispatchers.Main).launch {
            googleSignIn(
                ApplicationProvider.getApplicationContext(),
                onSetPendingGoogleEmail = { vm.loginWithGoogleAccount(it) },
                language = AppLanguage.ENGLISH,
                launchGooglePicker = { fail("account picker") },
                onShowGoogleSignInDialog = { fail("typed e-mail dialog") },
                email = mutableStateOf("")
            )
        }
        assertTrue("googleSignIn finished", waitFor { job.isCompleted })
    }

    private fun topicOf(email: String) = FirestoreSyncManager.getPubSubTopic(email)

    /**
     * Calls the method with a callback that stores its answer, then waits up to 5 seconds for it,
     * since the callback may run later on the main looper.
     */
    private fun result(call: ((Boolean, String) -> Unit) -> Unit): Pair<Boolean, String> {
        var r: Pair<Boolean, String>? = null
        call { ok, msg -> r = ok to msg }
        assertTrue("no result", waitFor { r != null })
        return r!!
    }
}
