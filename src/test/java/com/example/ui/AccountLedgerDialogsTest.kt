/*
 * Drives the account dialog and the shared ledger dialog of the running activity by tapping tags.
 * After each step it checks the screen state and the subscriber count that the base class's server
 * reports for the pub/sub topic derived from the email or sync code. Sign-up, sign-out and
 * credential sign-in share one test, because each step starts from the state the previous one
 * left. Connecting and disconnecting a sync code run in the other test.
 */
package com.example.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import com.example.MainActivity
import com.example.data.SyncTestBase
import com.example.data.sync.FirestoreSyncManager
import com.example.stubs.ShadowCredentialManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Not w411dp like SettingsTabTest: under Robolectric a dialog that opens with a text field never gets
// idle once the width qualifier passes 320dp (robolectric/robolectric#8460), and both dialogs here do.
/** The Account and Shared ledger dialogs App() opens, tapped through MainActivity against the ntfy stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h914dp")
class AccountLedgerDialogsTest : SyncTestBase() {
    /**
     * JUnit applies the lower order first, so this rule wraps the activity rule: it is in force
     * before MainActivity starts and until the activity is torn down.
     */
    @get:Rule(order = 0) val freshApp = FreshAppSingletons()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the status node's Text list and joins its parts with the default ", " separator, so a
     * status built from several text pieces is matched as one string.
     */
    private fun status() = rule.onNodeWithTag("account_status").fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString { it.text }
    /**
     * Both halves must hold, because the login flag alone can turn true before the status row
     * recomposes with the new address.
     */
    private fun signedInAs(email: String) = rule.vm.uiState.value.isLoggedIn && status().endsWith(": $email")

    @Test fun signUpSignOutAndGoogleSignInFromTheAccountDialog() {
        val email = "ui.account@example.com"
        rule.tap("header_profile_account")
        rule.waitFor("account dialog") { rule.exists("account_status") }
        assertFalse(rule.vm.uiState.value.isLoggedIn)
        rule.type("account_email_field", email)
        rule.type("account_password_field", "secret1")
        rule.tap("account_sign_up")
        rule.waitFor("signed up") { signedInAs(email) }
        rule.onNodeWithTag("account_message").assertTextContains(email, substring = true)
        assertEquals(email, rule.vm.uiState.value.userEmail)
        // The topic is derived from the email, so a subscriber on it shows that syncing started
        // for this account, not merely that the login succeeded.
        assertTrue("sync for the account", waitFor { server.subscriberCount(FirestoreSyncManager.getPubSubTopic(email)) > 0 })

        rule.tap("account_sign_out")
        // Also waiting for the status to drop the address covers the recomposition, not just the
        // state change.
        rule.waitFor("signed out") { !rule.vm.uiState.value.isLoggedIn && !status().contains(email) }

        val google = "ui.google@example.com"
        ShadowCredentialManager.setAccount(google, "UI Google")
        try {
            rule.tap("account_google_sign_in")
            rule.waitFor("signed in with Google") { signedInAs(google) }
        } finally {
            // Clearing the credential account in finally means a failed wait cannot leave an
            // account configured for later tests.
            ShadowCredentialManager.setAccount(null)
        }
    }

    @Test fun connectAndDisconnectTheSharedLedgerFromSettings() {
        rule.tap("nav_settings")
        rule.tap("settings_shared_ledger")
        rule.waitFor("ledger dialog") { rule.exists("input_sync_code") }
        // The code is normalised before use: "sync ui 15" must come back upper-cased with spaces
        // turned into hyphens, as "SYNC-UI-15".
        rule.type("input_sync_code", "sync ui 15")
        rule.tap("btn_confirm_connect_sync")
        rule.waitFor("dialog closed") { !rule.exists("btn_confirm_connect_sync") }
        val state = rule.vm.uiState.value
        assertTrue(state.isSyncEnabled)
        assertEquals("SYNC-UI-15", state.syncCode)
        val topic = FirestoreSyncManager.getPubSubTopic("SYNC-UI-15")
        assertTrue("server sees the stream", waitFor { server.subscriberCount(topic) > 0 })

        rule.tap("settings_shared_ledger")
        rule.waitFor("connected dialog") { rule.exists("btn_disconnect_sync") }
        rule.tap("btn_disconnect_sync")
        rule.waitFor("entry form again") { rule.exists("input_sync_code") }
        assertFalse(rule.vm.uiState.value.isSyncEnabled)
        assertEquals("", rule.vm.uiState.value.syncCode)
        // Disconnecting must also close the stream, so the subscriber count on the same topic
        // drops back to zero.
        assertTrue("stream closed", waitFor { server.subscriberCount(topic) == 0 })
    }
}
