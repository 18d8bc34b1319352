package com.example.data.sync

import android.util.Log
import com.example.data.local.TransactionEntity
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Real-time cloud ledger synchronization over Ntfy.sh Pub/Sub messaging, with an optional Firestore mirror.
 * Messages sent by this device are skipped on receipt.
 */
object FirestoreSyncManager {
    private const val TAG = "RealtimeSyncManager"
    private const val NTFY_BASE_URL = "https://ntfy.sh"

    private var streamJob: Job? = null
    private var listenerRegistration: ListenerRegistration? = null
    private var activeLedgerCode: String? = null

    val localDeviceId: String = UUID.randomUUID().toString()

    // Sync Status states
    private val _syncStatus = MutableStateFlow(SyncStatus.IDLE)
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    private val _lastSyncTimestamp = MutableStateFlow(0L)
    val lastSyncTimestamp: StateFlow<Long> = _lastSyncTimestamp.asStateFlow()

    private val _syncMessage = MutableStateFlow<String?>(null)
    val syncMessage: StateFlow<String?> = _syncMessage.asStateFlow()

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    private val shortHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    // Helper to safely get Firebase Instance
private fun getFirestoreInstance(): FirebaseFirestore? {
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
            val parts = cleaned.split("@", limit = 2)
            val userPart = parts[0].replace(".", "_").replace("+", "_plus_").replace("-", "_")
            val domainPart = (if (parts.size > 1) parts[1] else "").replace(".", "_dot_").replace("-", "_")
            return "user_${userPart}_at_${domainPart}"
        }
        return cleaned.replace(" ", "_")
    }

    /**
     * Derives the Ntfy.sh topic name of a ledger from its key prefix and MD5 hash.
     */
    private fun getPubSubTopic(ledgerKey: String): String {
        val sanitized = sanitizeLedgerKey(ledgerKey)
        return try {
            val md = MessageDigest.getInstance("MD5")
            val bytes = md.digest(sanitized.toByteArray())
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
        val key = sanitizeLedgerKey(ledgerCode)
        if (key.isBlank()) return

        // Stop previous subscription if it exists
        stopListening()

        activeLedgerCode = key
        val topic = getPubSubTopic(key)
        _syncStatus.value = SyncStatus.SYNCING
        _syncMessage.value = "Connecting to real-time cloud ledger..."

        // 1. Open the Ntfy JSON stream and reconnect while the job is active
        streamJob = scope.launch(Dispatchers.IO) {
            val url = "$NTFY_BASE_URL/$topic/json"
            val request = Request.Builder().url(url).build()

            while (isActive) {
                try {
                    httpClient.newCall(request).execute().use { response: okhttp3.Response ->
                        if (!response.isSuccessful) {
                            return@use
                        }

                        val body = response.body
                        if (body == null) {
                            return@use
                        }

                        val source = body.source()
                        while (isActive) {
                            val line: String = source.readUtf8Line() ?: break
                            if (line.isBlank()) continue
                            handleIncomingJsonLine(line, onRemoteUpsert, onRemoteDelete)
                        }
                    }
                } catch (e: Exception) {
                    if (!isActive) break
                    delay(3000)
                }
            }
        }

        // 2. Attempt a Firebase Firestore query listener as well
        // It is optional; if it cannot be attached the exception is only logged
        try {
            val db = getFirestoreInstance()
            if (db != null) {
                val collectionRef = db.collection("shared_ledgers")
                    .document(key)
                    .collection("transactions")

                // Initial one-time fetch
                collectionRef.get()
                    .addOnSuccessListener { snapshots ->
                        scope.launch(Dispatchers.IO) {
                            try {
                                for (doc in snapshots.documents) {
                                    try {
                                        val deleted = doc.getBoolean("isDeleted") ?: false
                                        val syncId = doc.getString("syncId") ?: doc.id
                                        if (deleted) {
                                            onRemoteDelete(syncId)
                                            continue
                                        }

                                        val tx = parseFirestoreDoc(doc)
                                        if (tx != null) {
                                            onRemoteUpsert(tx)
                                        }
                                    } catch (e: Exception) {
                                        // Prevent individual document exceptions from skipping entire snapshot loading loop
                                    }
                                }
                            } catch (e: Exception) {
                                // Prevent snapshot loop errors
                            }
                        }
                    }
                    .addOnFailureListener { e ->
                        Log.w(TAG, "Firestore initial fetch error: ${e.message}")
                        if (e.message?.contains("PERMISSION_DENIED", ignoreCase = true) == true) {
                            _syncStatus.value = SyncStatus.ERROR
                            _syncMessage.value = "⚠️ Firestore Permission Denied: Firebase Console > Firestore Database > Rules တွင် allow read, write ခွင့်ပြုပေးပါ"
                        }
                    }

                // Start realtime stream snapshot listener
                listenerRegistration = collectionRef.addSnapshotListener { snapshots, e ->
                    if (e != null) {
                        Log.w(TAG, "Firestore sync listener note: ${e.message}")
                        if (e.message?.contains("PERMISSION_DENIED", ignoreCase = true) == true) {
                            _syncStatus.value = SyncStatus.ERROR
                            _syncMessage.value = "⚠️ Firestore Rules ပိတ်ထားပါသည် (Permission Denied). Rules ထည့်ပေးရန် လိုအပ်ပါသည်"
                        }
                        return@addSnapshotListener
                    }

                    if (snapshots != null) {
                        scope.launch(Dispatchers.IO) {
                            for (change in snapshots.documentChanges) {
                                val doc = change.document
                                val deleted = doc.getBoolean("isDeleted") ?: false
                                val syncId = doc.getString("syncId") ?: doc.id

                                if (change.type == com.google.firebase.firestore.DocumentChange.Type.REMOVED || deleted) {
                                    onRemoteDelete(syncId)
                                } else {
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
    private fun parseFirestoreDoc(doc: DocumentSnapshot): TransactionEntity? {
        return try {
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
    private suspend fun pollMissedMessages(
        topic: String,
        onRemoteUpsert: suspend (TransactionEntity) -> Unit,
        onRemoteDelete: suspend (deletedSyncId: String) -> Unit
    ) {
        val url = "$NTFY_BASE_URL/$topic/json?poll=1"
        val request = Request.Builder().url(url).build()
        shortHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return
            val bodyStr = response.body?.string() ?: return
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
    private suspend fun handleIncomingJsonLine(
        jsonLine: String,
        onRemoteUpsert: suspend (TransactionEntity) -> Unit,
        onRemoteDelete: suspend (deletedSyncId: String) -> Unit
    ) {
        val mainJson = JSONObject(jsonLine)
        val event = mainJson.optString("event")
        if (event != "message") return

        // Inner message payload
        val messageBody = mainJson.optString("message")
        if (messageBody.isBlank()) return

        val innerJson = try {
            JSONObject(messageBody)
        } catch (e: Exception) {
            return
        }

        // 1. SELF-ECHO PREVENTION: Skip actions broadcasted from this very device
        val senderDeviceId = innerJson.optString("senderDeviceId")
        if (senderDeviceId.isNotBlank() && senderDeviceId == localDeviceId) {
            return // Self-echo, safely skipped
        }

        // 2. PROCESS ACTION ON THE FLY
        val action = innerJson.optString("action")
        when (action) {
            "UPSERT" -> {
                val txJson = innerJson.optJSONObject("transaction") ?: return
                val tx = parseTransactionJson(txJson)
                if (tx != null) {
                    onRemoteUpsert(tx)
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
                _lastSyncTimestamp.value = System.currentTimeMillis()
            }
            "DELETE" -> {
                val syncId = innerJson.optString("syncId")
                if (syncId.isNotBlank()) {
                    onRemoteDelete(syncId)
                    _lastSyncTimestamp.value = System.currentTimeMillis()
                }
            }
        }
    }

    private fun parseTransactionJson(json: JSONObject): TransactionEntity? {
        val syncId = json.optString("syncId")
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
            try {
                val payload = JSONObject().apply {
                    put("senderDeviceId", localDeviceId)
                    put("action", "UPSERT")
                    put("syncId", tx.syncId)
                    val directFirestoreUrl = "https://firestore.googleapis.com/v1/projects/_/databases/(default)/documents/shared_ledgers/$key/transactions/${tx.syncId}"
                    put("firebaseRestUrl", directFirestoreUrl)
                    put("transaction", JSONObject().apply {
                        put("syncId", tx.syncId)
                        put("type", tx.type)
                        put("amount", tx.amount)
                        put("categoryId", tx.categoryId)
                        put("categoryNameEn", tx.categoryNameEn)
                        put("categoryNameMm", tx.categoryNameMm)
                        put("note", tx.note)
                        put("paymentMethod", tx.paymentMethod)
                        if (tx.transferToWallet != null) {
                            put("transferToWallet", tx.transferToWallet)
                        }
                        put("transferFee", tx.transferFee)
                        put("currency", tx.currency)
                        put("timestamp", tx.timestamp)
                        put("updatedAt", tx.updatedAt)
                    })
                }

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val request = Request.Builder()
                    .url("$NTFY_BASE_URL/$topic")
                    .post(payload.toString().toRequestBody(mediaType))
                    .build()

                httpClient.newCall(request).execute().use { resp: okhttp3.Response ->
                }

                // Optional Firestore background write
                try {
                    val db = getFirestoreInstance()
                    if (db != null) {
                        val ref = db.collection("shared_ledgers")
                            .document(key)
                            .collection("transactions")
                            .document(tx.syncId)
                        val firestoreMap = hashMapOf(
                            "syncId" to tx.syncId,
                            "type" to tx.type,
                            "amount" to tx.amount,
                            "categoryId" to tx.categoryId,
                            "categoryNameEn" to tx.categoryNameEn,
                            "categoryNameMm" to tx.categoryNameMm,
                            "note" to tx.note,
                            "paymentMethod" to tx.paymentMethod,
                            "transferToWallet" to tx.transferToWallet,
                            "transferFee" to tx.transferFee,
                            "currency" to tx.currency,
                            "timestamp" to tx.timestamp,
                            "updatedAt" to tx.updatedAt,
                            "isDeleted" to false,
                            "lastSenderDevice" to localDeviceId
                        )
                        ref.set(firestoreMap)
                    }
                } catch (ignore: Exception) {
                    // Play services down or not configured -> safe bypass!
                }
            } catch (e: Exception) {
                // Safe catch
            }
        }
    }

    /**
     * --- REAL-TIME DELETION SYNC (PUB) ---
     */
    fun markTransactionDeleted(ledgerCode: String, syncId: String) {
        val key = sanitizeLedgerKey(ledgerCode)
        if (key.isBlank() || syncId.isBlank()) return

        val topic = getPubSubTopic(key)
        // Push deletion in background coroutine
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val payload = JSONObject().apply {
                    put("senderDeviceId", localDeviceId)
                    put("action", "DELETE")
                    put("syncId", syncId)
                }

                val mediaType = "application/json; charset=utf-8".toMediaType()
                val request = Request.Builder()
                    .url("$NTFY_BASE_URL/$topic")
                    .post(payload.toString().toRequestBody(mediaType))
                    .build()

                httpClient.newCall(request).execute().use { resp: okhttp3.Response ->
                }

                // Best effort cloud soft-deletion on background Firestore
                try {
                    val db = getFirestoreInstance()
                    if (db != null) {
                        val ref = db.collection("shared_ledgers")
                            .document(key)
                            .collection("transactions")
                            .document(syncId)
                        ref.update(
                            mapOf(
                                "isDeleted" to true,
                                "updatedAt" to System.currentTimeMillis()
                            )
                        )
                    }
                } catch (ignore: Exception) {
                    // Permission denied or play services offline -> no crash!
                }
            } catch (e: Exception) {
                // Safe catch
            }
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
            onComplete?.invoke(false)
            return
        }

        val topic = getPubSubTopic(key)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (transactions.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        onComplete?.invoke(true)
                    }
                    return@launch
                }

                // Group transactions in chunks of 25
                val chunks = transactions.chunked(25)

                for (chunk in chunks) {
                    try {
                        // Push the chunk in bulk to the Ntfy topic
                        val payload = JSONObject().apply {
                            put("senderDeviceId", localDeviceId)
                            put("action", "BATCH_UPSERT")
                            val txArray = org.json.JSONArray()
                            for (tx in chunk) {
                                txArray.put(JSONObject().apply {
                                    put("syncId", tx.syncId)
                                    put("type", tx.type)
                                    put("amount", tx.amount)
                                    put("categoryId", tx.categoryId)
                                    put("categoryNameEn", tx.categoryNameEn)
                                    put("categoryNameMm", tx.categoryNameMm)
                                    put("note", tx.note)
                                    put("paymentMethod", tx.paymentMethod)
                                    if (tx.transferToWallet != null) {
                                        put("transferToWallet", tx.transferToWallet)
                                    }
                                    put("transferFee", tx.transferFee)
                                    put("currency", tx.currency)
                                    put("timestamp", tx.timestamp)
                                    put("updatedAt", tx.updatedAt)
                                })
                            }
                            put("transactions", txArray)
                        }

                        val mediaType = "application/json; charset=utf-8".toMediaType()
                        val request = Request.Builder()
                            .url("$NTFY_BASE_URL/$topic")
                            .header("X-Batch-Size", chunk.size.toString())
                            .post(payload.toString().toRequestBody(mediaType))
                            .build()

                        httpClient.newCall(request).execute().use { resp ->
                            // Response is ignored
                        }

                        // Write the chunk to Firestore as one batch
                        try {
                            val db = getFirestoreInstance()
                            if (db != null) {
                                val batch = db.batch()
                                val ledgerDocRef = db.collection("shared_ledgers").document(key)
                                val transactionsCol = ledgerDocRef.collection("transactions")

                                for (tx in chunk) {
                                    val docRef = transactionsCol.document(tx.syncId)
                                    val firestoreMap = hashMapOf(
                                        "syncId" to tx.syncId,
                                        "type" to tx.type,
                                        "amount" to tx.amount,
                                        "categoryId" to tx.categoryId,
                                        "categoryNameEn" to tx.categoryNameEn,
                                        "categoryNameMm" to tx.categoryNameMm,
                                        "note" to tx.note,
                                        "paymentMethod" to tx.paymentMethod,
                                        "transferToWallet" to tx.transferToWallet,
                                        "transferFee" to tx.transferFee,
                                        "currency" to tx.currency,
                                        "timestamp" to tx.timestamp,
                                        "updatedAt" to tx.updatedAt,
                                        "isDeleted" to false,
                                        "lastSenderDevice" to localDeviceId
                                    )
                                    batch.set(docRef, firestoreMap)
                                }

                                // Commit batch and wait for it before proceeding
                                val commitTask = batch.commit()
                                Tasks.await(commitTask, 15, TimeUnit.SECONDS)
                            }
                        } catch (firebaseEx: Exception) {
                            // Firestore unavailable; continue with the next chunk
                        }
                    } catch (e: Exception) {
                        // Safe catch
                    }
                }

                withContext(Dispatchers.Main) {
                    onComplete?.invoke(true)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onComplete?.invoke(false)
                }
            }
        }
    }
}
