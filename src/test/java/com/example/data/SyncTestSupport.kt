/*
 * Gives sync tests one local NtfyServer per class, exposed through the ntfy.base.url property, and
 * a polling wait that drives Robolectric's main looper.
 */
package com.example.data

import android.os.Looper
import com.example.data.sync.FirestoreSyncManager
import com.example.stubs.NtfyServer
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests that sync through the ntfy stand-in (AccountTest, SharedLedgerSyncTest): one
 * server for each test class, which the app is pointed at, and sync stopped after each test.
 */
abstract class SyncTestBase {
    /**
     * Ends each test with listening stopped, so no stream carries over into the next test.
     */
    @After fun stopSync() = FirestoreSyncManager.stopListening()

    /** Idles the main looper until cond holds, for at most ms; the last answer of cond. */
    protected fun waitFor(ms: Long = 5_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Runs the main-thread work queued so far; without this, posted callbacks would never
            // run and cond would never change.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        // One last check after the deadline.
        return cond()
    }

    companion object {
        lateinit var server: NtfyServer

        @JvmStatic @BeforeClass fun startServer() {
            server = NtfyServer().start()
            System.setProperty("ntfy.base.url", server.baseUrl)
        }

        @JvmStatic @AfterClass fun stopServer() {
            server.stop()
            System.clearProperty("ntfy.base.url")
        }
    }
}
