/*
 * Keeps this device in step with a shared ledger by subscribing to an ntfy-style HTTP topic
 * derived from the ledger key and, when Firebase is available, to a Firestore collection for the
 * same key. Incoming messages and document changes are parsed into TransactionEntity values and
 * passed to caller-supplied upsert and delete callbacks; messages carrying this device's id are
 * dropped. Outgoing writes and deletions are published from background IO coroutines. All
 * connection state lives in the singleton's mutable fields and StateFlows, so startListening first
 * tears down any earlier subscription through stopListening before it opens a new one.
 */
package com.example.data.sync

import android.util.Log
import com.example.data.local.TransactionEntity
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Real-time cloud ledger synchronization over Ntfy.sh Pub/Sub messaging, with an optional Firestore mirror.
 * Messages sent by this device are skipped on receipt.
 */
object FirestoreSyncManager {
    private const val TAG = "RealtimeSyncManager"
    /** Base URL of the ntfy-style server, from the JVM system property `ntfy.base.url`. */
    internal val NTFY_BASE_URL: String get() = System.getProperty("ntfy.base.url", "https://ntfy.sh")

    /**
     * Handle of the coroutine that runs the HTTP stream, kept so stopListening can cancel that
     * stream alone without cancelling the caller's scope.
     */
    private var streamJob: Job? = null
    /**
     * Firestore snapshot listener for the current ledger; stopListening removes it so switching
     * ledgers does not leave the old collection attached.
     */
    private var listenerRegistration: ListenerRegistration? = null
    /**
     * Sanitized key of the ledger currently subscribed, or null when idle.
     */
    private var activeLedgerCode: String? = null

    /**
     * A new random id is created each time the process starts, so messages this device sent before
     * a restart no longer match it in handleIncomingJsonLine.
     */
    val localDeviceId: String = UUID.randomUUID().toString()

    // Sync Status states
    internal val _syncStatus = MutableStateFlow(SyncStatus.IDLE)
    /**
     * Read-only view of the status, which this object moves between IDLE, SYNCING and ERROR.
     */
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    /**
     * Wall-clock millis of the last applied remote message; it stays 0 until one arrives.
     */
    internal val _lastSyncTimestamp = MutableStateFlow(0L)
    val lastSyncTimestamp: StateFlow<Long> = _lastSyncTimestamp.asStateFlow()

    /**
     * Human-readable status text; it is null until startListening runs and stopListening does not
     * reset it.
     */
    internal val _syncMessage = MutableStateFlow<String?>(null)
    val syncMessage: StateFlow<String?> = _syncMessage.asStateFlow()

    /**
     * A read timeout of 0 disables the read timeout, so a streaming response can stay open
     * indefinitely between messages.
     */
    internal val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * One-shot requests such as the cache poll use a bounded 15 second read instead of the
     * open-ended stream client.
     */
    internal val shortHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    // Helper to safely get Firebase Instance
internal val firestoreInstance: FirebaseFirestore? get() {
    // getInstance throws when Firebase is not initialized in the process; returning null lets
    // callers skip the Firestore mirror.
    return try {
        FirebaseFirestore.getInstance()
    } catch (e: Exception) {
        null
    }
}

    /**
     * Normalizes an email or alias phrase into a ledger key.
     */
    fun sanitizeLedgerKey(input: String): String {
        val cleaned = input.trim().lowercase()
        if (cleaned.contains("@")) {
            // A limit of 2 keeps any further '@' inside the domain part. Example:
            // "a.b+x@my-mail.com" becomes "user_a_b_plus_x_at_my_mail_dot_com".
            val parts = cleaned.split("@", limit = 2)
            val userPart = parts[0].replace(".", "_").replace("+", "_plus_").replace("-", "_")
            val domainPart = (if (parts.size > 1) parts[1] else "").replace(".", "_dot_").replace("-", "_")
            return "user_${userPart}_at_${domainPart}"
        }
        // Without an '@', only spaces are replaced, so "Family Budget" becomes "family_budget" and
        // other punctuation is kept; empty input gives "", which callers reject as blank.
        return cleaned.replace(" ", "_")
    }

    /**
     * Derives the Ntfy.sh topic name of a ledger from its key prefix and MD5 hash.
     */
    internal fun getPubSubTopic(ledgerKey: String): String {
        val sanitized = sanitizeLedgerKey(ledgerKey)
        return try {
            val md = MessageDigest.getInstance("MD5")
            val bytes = md.digest(sanitized.toByteArray())
            // Each byte becomes two lowercase hex digits, so the 16-byte MD5 gives 32 characters.
            // "family_budget" yields "moneymanager_ledger_family_budg_" followed by the hash, so
            // keys that share their first 12 characters still get distinct topics.
            val hashHex = bytes.joinToString("") { "%02x".format(it) }
            "moneymanager_ledger_${sanitized.lowercase().take(12)}_$hashHex"
        } catch (e: Exception) {
            "moneymanager_ledger_${sanitized.lowercase().replace(Regex("[^a-z0-9_]"), "")}"
        }
    }

    /**
     * --- REAL-TIME SYNC LISTENER (SUB) ---
     * Connects a streaming subscription to the ledger's Pub/Sub topic.
     * Triggers callbacks as soon as updates are pushed.
     *
     * @param ledgerCode Shared ledger identifier
     * @param scope Coroutine scope for background operations
     * @param onRemoteUpsert Callback triggered when another device writes or syncs a transaction
     * @param onRemoteDelete Callback triggered when another device deletes a transaction
     */
    fun startListening(
        ledgerCode: String,
        scope: CoroutineScope,
        onRemoteUpsert: suspend (TransactionEntity) -> Unit,
        onRemoteDelete: suspend (deletedSyncId: String) -> Unit
    ) {
        // Sanitizing first lets two spellings of the same email share one subscription, and a
        // blank result starts nothing.
        val key = sanitizeLedgerKey(ledgerCode)
        if (key.isBlank()) return

        // Stop previous subscription if it exists
        stopListening()

        // The key is recorded before either connection is confirmed.
        activeLedgerCode = key
        val topic = getPubSubTopic(key)
        _syncStatus.value = SyncStatus.SYNCING
        _syncMessage.value = "Connecting to real-time cloud ledger..."

        // 1. Open the Ntfy JSON stream and reconnect while the job is active
        streamJob = scope.launch(Dispatchers.IO) {
            // The coroutine runs in the caller's scope, so cancelling that scope also ends the
            // stream.
            listenToStream(topic, onRemoteUpsert, onRemoteDelete)
        }

        // 2. Attempt a Firebase Firestore query listener as well
        // It is optional; if it cannot be attached the exception is only logged
        try {
            // When this is null, only the HTTP stream runs and the Firestore steps are skipped.
            val db = firestoreInstance
            if (db != null) {
                // The collection path is shared_ledgers/{key}/transactions, so every device using
                // the same sanitized key reads the same documents.
                val collectionRef = db.collection("shared_ledgers")
                    .document(key)
                    .collection("transactions")

                // Initial one-time fetch
                collectionRef.get()
                    .addOnSuccessListener { snapshots ->
                        scope.launch(Dispatchers.IO) {
                            // The work moves to an IO coroutine because the callbacks are suspend
                            // functions and cannot run directly inside the task listener.
                            syncInitialSnapshot(snapshots, onRemoteDelete, onRemoteUpsert)
                        }
                    }
                    .addOnFailureListener { e ->
                        Log.w(TAG, "Firestore initial fetch error: ${e.message}")
                        // Permission errors are recognized only by text in the message; other
                        // failures are just logged and leave the status at SYNCING.
                        if (e.message?.contains("PERMISSION_DENIED", ignoreCase = true) == true) {
                            _syncStatus.value = SyncStatus.ERROR
                            _syncMessage.value = "⚠️ Firestore Permission Denied: Firebase Console > Firestore Database > Rules တွင် allow read, write ခွင့်ပြုပေးပါ"
                        }
                    }

                // Start realtime stream snapshot listener
                listenerRegistration = collectionRef.addSnapshotListener { snapshots, e ->
                    if (e != null) {
                        Log.w(TAG, "Firestore sync listener note: ${e.message}")
                        // Same text check as the initial fetch; only a permission failure switches
                        // the status to ERROR.
                        if (e.message?.contains("PERMISSION_DENIED", ignoreCase = true) == true) {
                            _syncStatus.value = SyncStatus.ERROR
                            _syncMessage.value = "⚠️ Firestore Rules ပိတ်ထားပါသည် (Permission Denied). Rules ထည့်ပေးရန် လိုအပ်ပါသည်"
                        }
                        // After an error the listener returns without processing, because the
                        // snapshot is then unusable.
                        return@addSnapshotListener
                    }

                    if (snapshots != null) {
                        scope.launch(Dispatchers.IO) {
                            // Changes within one snapshot are delivered in their listed order.
                            for (change in snapshots.documentChanges) {
                                val doc = change.document
                                // A soft-delete flag is handled the same way as a removed
                                // document.
                                val deleted = doc.getBoolean("isDeleted") ?: false
                                // The document id stands in when the syncId field is missing, so
                                // deletions still name a transaction.
                                val syncId = doc.getString("syncId") ?: doc.id

                                if (change.type == DocumentChange.Type.REMOVED || deleted) {
                                    onRemoteDelete(syncId)
                                } else {
                                    // Documents that fail to parse return null and are skipped
                                    // without notice.
                                    val tx = parseFirestoreDoc(doc)
                                    if (tx != null) {
                                        onRemoteUpsert(tx)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Optional Firestore listener not attached: ${e.message}")
        }
    }

    /**
     * Parses standard Firestore DocumentSnapshots into native room transaction entities.
     */
    internal fun parseFirestoreDoc(doc: DocumentSnapshot): TransactionEntity? {
        return try {
            // Missing fields fall back to defaults and missing times to the current clock. A field
            // of the wrong type makes the typed getters throw, and the catch then drops the whole
            // document.
            val syncId = doc.getString("syncId") ?: doc.id
            val type = doc.getString("type") ?: "EXPENSE"
            val amount = doc.getDouble("amount") ?: 0.0
            val categoryId = doc.getString("categoryId") ?: "other"
            val categoryNameEn = doc.getString("categoryNameEn") ?: "Other"
            val categoryNameMm = doc.getString("categoryNameMm") ?: "အခြား"
            val note = doc.getString("note") ?: ""
            val paymentMethod = doc.getString("paymentMethod") ?: "cash"
            val transferToWallet = doc.getString("transferToWallet")
            val transferFee = doc.getDouble("transferFee") ?: 0.0
            val currency = doc.getString("currency") ?: "MMK"
            val timestamp = doc.getLong("timestamp") ?: System.currentTimeMillis()
            val updatedAt = doc.getLong("updatedAt") ?: System.currentTimeMillis()

            TransactionEntity(
                syncId = syncId,
                type = type,
                amount = amount,
                categoryId = categoryId,
                categoryNameEn = categoryNameEn,
                categoryNameMm = categoryNameMm,
                note = note,
                paymentMethod = paymentMethod,
                transferToWallet = transferToWallet,
                transferFee = transferFee,
                currency = currency,
                timestamp = timestamp,
                updatedAt = updatedAt
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Polls the messages cached on the Ntfy topic.
     */
    internal suspend fun pollMissedMessages(
        topic: String,
        onRemoteUpsert: suspend (TransactionEntity) -> Unit,
        onRemoteDelete: suspend (deletedSyncId: String) -> Unit
    ) {
        // poll=1 asks the server for the cached messages and then closes the response instead of
        // streaming.
        val url = "$NTFY_BASE_URL/$topic/json?poll=1"
        val request = Request.Builder().url(url).build()
        // execute blocks, so this must run off the main thread; use closes the response on every
        // path, including early returns.
        shortHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return
            val bodyStr = response.body?.string() ?: return
            // The body holds one JSON object per line, and blank lines are skipped.
            val lines = bodyStr.split("\n")
            for (line in lines) {
                val trimmed = line.trim()
                if (trimmed.isBlank()) continue
                handleIncomingJsonLine(trimmed, onRemoteUpsert, onRemoteDelete)
            }
        }
    }

    /**
     * Handles processing of individual messages pushed to the Pub/Sub topic.
     */
    internal suspend fun handleIncomingJsonLine(
        jsonLine: String,
        onRemoteUpsert: suspend (TransactionEntity) -> Unit,
        onRemoteDelete: suspend (deletedSyncId: String) -> Unit
    ) {
        // The JSONObject constructor throws on a malformed line and nothing here catches it, so
        // the exception reaches the caller.
        val mainJson = JSONObject(jsonLine)
        val event = mainJson.optString("event")
        // Events other than "message", such as keepalives, carry no transaction and are ignored.
        if (event != "message") return

        // Inner message payload
        val messageBody = mainJson.optString("message")
        if (messageBody.isBlank()) return

        // The message field holds a JSON string of its own; a non-JSON payload is skipped
        // silently.
        val innerJson = try {
            JSONObject(messageBody)
        } catch (e: Exception) {
            return
        }

        // 1. SELF-ECHO PREVENTION: Skip actions broadcasted from this very device
        val senderDeviceId = innerJson.optString("senderDeviceId")
        // A payload with a blank sender id is still processed.
        if (senderDeviceId.isNotBlank() && senderDeviceId == localDeviceId) {
            return // Self-echo, safely skipped
        }

        // 2. PROCESS ACTION ON THE FLY
        val action = innerJson.optString("action")
        // Unknown actions fall through the when with no effect.
        when (action) {
            "UPSERT" -> {
                val txJson = innerJson.optJSONObject("transaction") ?: return
                val tx = parseTransactionJson(txJson)
                if (tx != null) {
                    onRemoteUpsert(tx)
                    // The sync time is stamped only when the transaction parsed.
                    _lastSyncTimestamp.value = System.currentTimeMillis()
                }
            }
            "BATCH_UPSERT" -> {
                val txArray = innerJson.optJSONArray("transactions") ?: return
                for (i in 0 until txArray.length()) {
                    val txJson = txArray.optJSONObject(i) ?: continue
                    val tx = parseTransactionJson(txJson)
                    if (tx != null) {
                        onRemoteUpsert(tx)
                    }
                }
                // The sync time is stamped once after the loop, even when no element parsed.
                _lastSyncTimestamp.value = System.currentTimeMillis()
            }
            "DELETE" -> {
                val syncId = innerJson.optString("syncId")
                if (syncId.isNotBlank()) {
                    // A DELETE without a syncId is ignored.
                    onRemoteDelete(syncId)
                    _lastSyncTimestamp.value = System.currentTimeMillis()
                }
            }
        }
    }

    private fun parseTransactionJson(json: JSONObject): TransactionEntity? {
        val syncId = json.optString("syncId")
        // A syncId is required; without one the element is dropped, because it could not match a
        // local row.
        if (syncId.isBlank()) return null

        return TransactionEntity(
            syncId = syncId,
            type = json.optString("type", "EXPENSE"),
            amount = json.optDouble("amount", 0.0),
            categoryId = json.optString("categoryId", "other"),
            categoryNameEn = json.optString("categoryNameEn", "Other"),
            categoryNameMm = json.optString("categoryNameMm", "အခြား"),
            note = json.optString("note", ""),
            paymentMethod = json.optString("paymentMethod", "cash"),
            transferToWallet = if (json.has("transferToWallet") && !json.isNull("transferToWallet")) {
                // Both an absent key and an explicit JSON null map to null, not to a string.
                json.optString("transferToWallet")
            } else null,
            transferFee = json.optDouble("transferFee", 0.0),
            currency = json.optString("currency", "MMK"),
            timestamp = json.optLong("timestamp", System.currentTimeMillis()),
            updatedAt = json.optLong("updatedAt", System.currentTimeMillis())
        )
    }

    /**
     * Stops real-time connection.
     */
    fun stopListening() {
        // Each step checks for null, so calling this when nothing is active only resets the state
        // to IDLE.
        streamJob?.cancel()
        streamJob = null
        listenerRegistration?.remove()
        listenerRegistration = null
        activeLedgerCode = null
        _syncStatus.value = SyncStatus.IDLE
    }

    /**
     * --- REAL-TIME SYNC WRITE (PUB) ---
     * Pushes a transaction update to the shared topic channel.
     */
    fun pushTransaction(ledgerCode: String, tx: TransactionEntity) {
        val key = sanitizeLedgerKey(ledgerCode)
        if (key.isBlank()) return

        val topic = getPubSubTopic(key)
        // Push in a background coroutine scope
        CoroutineScope(Dispatchers.IO).launch {
            // The coroutine runs in a new scope tied to no lifecycle, and its outcome is not
            // reported to the caller.
            FirestoreSyncManagerPushTransaction(topic, key, tx).run()
        }
    }

    /**
     * --- REAL-TIME DELETION SYNC (PUB) ---
     */
    fun markTransactionDeleted(ledgerCode: String, syncId: String) {
        val key = sanitizeLedgerKey(ledgerCode)
        // A blank syncId is rejected here, since a deletion message without one would be ignored
        // by receivers.
        if (key.isBlank() || syncId.isBlank()) return

        val topic = getPubSubTopic(key)
        // Push deletion in background coroutine
        CoroutineScope(Dispatchers.IO).launch {
            FirestoreSyncManagerMarkTransactionDeleted(topic, key, syncId).run()
        }
    }

    /**
     * Helper to bulk upload local history to the cloud so all users and devices sync full records.
     */
    fun uploadAllLocalTransactions(
        ledgerCode: String,
        transactions: List<TransactionEntity>,
        onComplete: ((success: Boolean) -> Unit)? = null
    ) {
        val key = sanitizeLedgerKey(ledgerCode)
        if (key.isBlank()) {
            // On a blank key the callback runs at once on the caller's thread, while the other
            // outcomes are delivered on Main.
            onComplete?.invoke(false)
            return
        }

        val topic = getPubSubTopic(key)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // An empty list reports success without any network call.
                if (transactions.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        onComplete?.invoke(true)
                    }
                    return@launch
                }

                uploadLocalTransactions(transactions, topic, onComplete, key)
            } catch (e: Exception) {
                // Any exception from the upload is reported as false on the main thread.
                withContext(Dispatchers.Main) {
                    onComplete?.invoke(false)
                }
            }
        }
    }
}
