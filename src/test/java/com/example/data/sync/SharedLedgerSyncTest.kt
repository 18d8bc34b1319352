/*
 * Runs the shared ledger end to end: a TrackerViewModel writes to the singleton database while the
 * test reads and publishes messages on the local ntfy server. Messages are JSON with an action
 * (UPSERT, BATCH_UPSERT or DELETE) and a senderDeviceId. The test posts them as another device and
 * reads back what the app published by polling the topic. The topic is derived from the ledger
 * code in upper case, and each check waits while idling the main looper.
 */
package com.example.data.sync

import androidx.test.core.app.ApplicationProvider
import com.example.data.SyncTestBase
import com.example.data.local.AppDatabase
import com.example.data.local.TransactionEntity
import com.example.data.model.TransactionType
import com.example.stubs.NtfyServer
import com.example.ui.viewmodel.TrackerViewModel
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shared ledger through the view model against the ntfy stand-in. */
@RunWith(RobolectricTestRunner::class)
class SharedLedgerSyncTest : SyncTestBase() {
    /**
     * Same singleton database the view model writes to, so the rows it saves are visible here.
     */
    private val dao = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).transactionDao()

    @Test fun enablingUploadsLocalRowsThenAddEditDeleteArePushed() {
        val vm = TrackerViewModel(ApplicationProvider.getApplicationContext())
        vm.addTransaction(TransactionType.EXPENSE, 1200.0, "food", "synct-before", "cash")
        // Waits for the row to be stored and takes its generated syncId.
        val before = waitRow { it.note == "synct-before" }
        vm.enableSharedLedger("synct-up")
        val topic = FirestoreSyncManager.getPubSubTopic("SYNCT-UP")
        // Enabling must publish the existing local rows in a BATCH_UPSERT message that contains
        // the earlier row's syncId.
        assertTrue("upload", waitFor { published(topic).any { m -> m.optString("action") == "BATCH_UPSERT" &&
            (0 until m.getJSONArray("transactions").length()).any { m.getJSONArray("transactions").getJSONObject(it).getString("syncId") == before.syncId } } })

        vm.addTransaction(TransactionType.INCOME, 5000.0, "salary", "synct-added", "kpay")
        val added = waitRow { it.note == "synct-added" }
        assertTrue("add pushed", waitFor { pushed(topic, added.syncId).any { it.getDouble("amount") == 5000.0 } })
        // Same id and syncId with a new amount: the edit is pushed as another UPSERT of the same
        // syncId.
        vm.editTransaction(added.id, added.syncId, TransactionType.INCOME, 6500.0, "salary", "synct-added", "kpay", added.timestamp)
        assertTrue("edit pushed", waitFor { pushed(topic, added.syncId).any { it.getDouble("amount") == 6500.0 } })
        vm.deleteTransaction(before)
        assertTrue("delete pushed", waitFor { published(topic).any { it.optString("action") == "DELETE" && it.optString("syncId") == before.syncId } })
        // Every message the app published carries this device's id, which lets receivers skip
        // their own echoes.
        assertTrue(published(topic).all { it.getString("senderDeviceId") == FirestoreSyncManager.localDeviceId })
    }

    @Test fun anotherDevicesRowsAndDeletesApplyNewerWinsAndOwnEchoIsSkipped() {
        val vm = TrackerViewModel(ApplicationProvider.getApplicationContext())
        vm.addTransaction(TransactionType.EXPENSE, 300.0, "food", "synct-local", "cash")
        val local = waitRow { it.note == "synct-local" }
        vm.enableSharedLedger("synct-remote")
        val topic = FirestoreSyncManager.getPubSubTopic("SYNCT-REMOTE")
        assertTrue("subscribed", waitFor { server.subscriberCount(topic) > 0 })

        post(topic, upsert("other-device", "synct-r1", 700.0, System.currentTimeMillis()))
        assertTrue("remote row arrives", waitFor { row("synct-r1")?.amount == 700.0 })
        // With U as the local row's updatedAt, the copy at U-60000 is older and must be ignored,
        // while the one at U+60000 is newer and applied, so the row shows 999.
        post(topic, upsert("other-device", local.syncId, 1.0, local.updatedAt - 60_000))
        post(topic, upsert("other-device", local.syncId, 999.0, local.updatedAt + 60_000))
        assertTrue("newer remote copy applied", waitFor { row(local.syncId)?.amount == 999.0 })
        // U+1000 is newer than the original local row but older than the applied copy at U+60000,
        // so the row must keep 999.
        post(topic, upsert("other-device", local.syncId, 2.0, local.updatedAt + 1_000))
        // Carries this device's own id, so it must be skipped even though the row is new.
        post(topic, upsert(FirestoreSyncManager.localDeviceId, "synct-echo", 50.0, System.currentTimeMillis()))
        post(topic, JSONObject().put("action", "DELETE").put("senderDeviceId", "other-device").put("syncId", "synct-r1"))
        // The delete was posted last; waiting for it gives the messages before it time to be
        // handled before they are checked.
        assertTrue("remote delete applied", waitFor { row("synct-r1") == null })
        assertEquals("older remote copy kept out", 999.0, row(local.syncId)!!.amount, 0.0)
        assertNull("own echo skipped", row("synct-echo"))
    }

    @Test fun disablingStopsTheStreamAndAnotherCodeGetsNoneOfTheOldLedger() {
        val vm = TrackerViewModel(ApplicationProvider.getApplicationContext())
        vm.enableSharedLedger("synct-off")
        val topic = FirestoreSyncManager.getPubSubTopic("SYNCT-OFF")
        assertTrue("subscribed", waitFor { server.subscriberCount(topic) > 0 })
        vm.addTransaction(TransactionType.EXPENSE, 80.0, "food", "synct-old-ledger", "cash")
        val old = waitRow { it.note == "synct-old-ledger" }
        assertTrue("pushed", waitFor { pushed(topic, old.syncId).isNotEmpty() })

        // After disabling, a later post must not reach the database, and the server must see the
        // stream gone.
        vm.disableSharedLedger()
        post(topic, upsert("other-device", "synct-after-off", 10.0, System.currentTimeMillis()))
        assertTrue("stream closed", waitFor { server.subscriberCount(topic) == 0 })
        assertNull("nothing applied after disabling", row("synct-after-off"))

        // The old ledger's row, removed here while unsynced, must not come back from another ledger
        vm.deleteTransaction(old)
        assertTrue(waitFor { row(old.syncId) == null })
        vm.enableSharedLedger("synct-other")
        val other = FirestoreSyncManager.getPubSubTopic("SYNCT-OTHER")
        assertTrue("subscribed", waitFor { server.subscriberCount(other) > 0 })
        // A fixed one-second pause that keeps idling the looper, giving any replayed row time to
        // arrive.
        waitFor(1_000) { false }
        assertNull("row of another ledger", row(old.syncId))
    }

    @Test fun aDroppedStreamCatchesUpOnWhatWasPublishedWhileItWasDown() {
        val vm = TrackerViewModel(ApplicationProvider.getApplicationContext())
        vm.enableSharedLedger("synct-drop")
        val topic = FirestoreSyncManager.getPubSubTopic("SYNCT-DROP")
        assertTrue("subscribed", waitFor { server.subscriberCount(topic) > 0 })
        // The server restarts: the stream drops and reconnects only after a while
        val port = URL(server.baseUrl).port
        server.stop()
        waitFor(1_000) { false }
        server = NtfyServer().start(port)
        post(topic, upsert("other-device", "synct-gap", 40.0, System.currentTimeMillis()))
        // A longer wait, as the stream reconnects only after a delay and must then fetch the
        // message posted while it had no subscriber.
        assertTrue("row published in the gap arrives", waitFor(10_000) { row("synct-gap")?.amount == 40.0 })
    }

    @Test fun aServerDownOrRefusingIsNeitherShownConnectedNorCountedAsSent() {
        try {
            // Binds port 0 to get a free port and releases it at once, so nothing listens there
            // and connections are refused.
            System.setProperty("ntfy.base.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
            FirestoreSyncManager.startListening("synct-offline", CoroutineScope(Dispatchers.IO), {}, {})
            assertFalse("offline shown as connected", waitFor(1_000) { FirestoreSyncManager.syncStatus.value == SyncStatus.CONNECTED })

            // A path the test expects the local server to refuse; the upload callback must then
            // report false.
            System.setProperty("ntfy.base.url", "${server.baseUrl}/refusing")
            var sent: Boolean? = null
            FirestoreSyncManager.uploadAllLocalTransactions("synct-refused", listOf(TransactionEntity(amount = 5.0))) { sent = it }
            assertTrue(waitFor { sent != null })
            assertEquals("refused upload reported", false, sent)
        } finally {
            // Restores the working server URL for later tests in the class.
            System.setProperty("ntfy.base.url", server.baseUrl)
        }
    }

    private fun row(syncId: String) = runBlocking { dao.getTransactionBySyncId(syncId) }

    /**
     * Re-reads all rows on each poll and keeps the first match, so it returns only once the row
     * exists.
     */
    private fun waitRow(match: (TransactionEntity) -> Boolean): TransactionEntity {
        var found: TransactionEntity? = null
        assertTrue(waitFor { found = runBlocking { dao.getAllTransactions().first() }.firstOrNull(match); found != null })
        return found!!
    }

    /**
     * ntfy's poll=1 returns the topic's cached messages as one JSON object per line and then ends;
     * each line's message field holds the app's payload as a string, hence the second parse.
     */
    private fun published(topic: String): List<JSONObject> =
        URL("${server.baseUrl}/$topic/json?poll=1").readText().lines().filter { it.isNotBlank() }
            .map { JSONObject(JSONObject(it).getString("message")) }

    /**
     * The transaction objects of the UPSERT messages for one syncId.
     */
    private fun pushed(topic: String, syncId: String) = published(topic)
        .filter { it.optString("action") == "UPSERT" }.map { it.getJSONObject("transaction") }
        .filter { it.getString("syncId") == syncId }

    /**
     * Builds a remote UPSERT as another device would send it; updatedAt decides which copy wins,
     * while timestamp is always now.
     */
    private fun upsert(device: String, syncId: String, amount: Double, updatedAt: Long) = JSONObject()
        .put("action", "UPSERT").put("senderDeviceId", device)
        .put("transaction", JSONObject().put("syncId", syncId).put("type", "EXPENSE").put("amount", amount)
            .put("timestamp", System.currentTimeMillis()).put("updatedAt", updatedAt))

    /**
     * Publishes the raw JSON as the message body; the server must answer 200.
     */
    private fun post(topic: String, message: JSONObject) {
        val c = URL("${server.baseUrl}/$topic").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(message.toString().toByteArray()) }
        assertEquals(200, c.responseCode)
        c.disconnect()
    }
}
