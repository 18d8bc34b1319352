// Stand-in: replaces Google Firebase Firestore (com.google.firebase.firestore), which no registry serves
// here. An in-memory database inside this process, with only the members the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** One in-memory database per process: documents by collection path, and the snapshot listeners on each collection. */
class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val listeners = HashMap<String, MutableList<EventListener<QuerySnapshot>>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    internal fun get(collectionPath: String): Task<QuerySnapshot> =
        Tasks.forResult(synchronized(this) { snapshotOf(collectionPath, emptyList()) })

    /**
     * Listeners run on the calling or writing thread, the first one before this returns; Firestore
     * calls them later on the main thread.
     */
    internal fun addSnapshotListener(collectionPath: String, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val first = synchronized(this) {
            listeners.getOrPut(collectionPath) { ArrayList() }.add(listener)
            val docs = documentsOf(collectionPath)
            QuerySnapshot(docs, docs.map { DocumentChange(DocumentChange.Type.ADDED, it) })
        }
        // As in Firestore, a new listener first hears the collection as it stands
        listener.onEvent(first, null)
        return ListenerRegistration { synchronized(this) { listeners[collectionPath]?.remove(listener) } }
    }

    /** Applies the writes together, then tells each listener of a changed collection once. */
    internal fun write(writes: List<PendingWrite>): Task<Void?> {
        val deliveries = ArrayList<Pair<List<EventListener<QuerySnapshot>>, QuerySnapshot>>()
        synchronized(this) {
            val changes = LinkedHashMap<String, MutableList<DocumentChange>>()
            for (w in writes) {
                val docs = collections.getOrPut(w.ref.parentPath) { LinkedHashMap() }
                val old = docs[w.ref.id]
                // Merge here is shallow and replaces a map field whole; Firestore merges nested
                // maps key by key.
                val new: Map<String, Any?> = if (w.merge && old != null) old + w.data else HashMap(w.data)
                if (new == old) continue
                docs[w.ref.id] = new
                val type = if (old == null) DocumentChange.Type.ADDED else DocumentChange.Type.MODIFIED
                changes.getOrPut(w.ref.parentPath) { ArrayList() }.add(DocumentChange(type, DocumentSnapshot(w.ref.id, new)))
            }
            for ((path, list) in changes) {
                val targets = listeners[path]?.toList().orEmpty()
                if (targets.isNotEmpty()) deliveries.add(targets to snapshotOf(path, list))
            }
        }
        for ((targets, snapshot) in deliveries) targets.forEach { it.onEvent(snapshot, null) }
        return Tasks.forResult(null)
    }

    /**
     * Documents come in insertion order; Firestore orders them by id.
     */
    private fun documentsOf(collectionPath: String): List<DocumentSnapshot> =
        collections[collectionPath].orEmpty().map { (id, data) -> DocumentSnapshot(id, data) }

    private fun snapshotOf(collectionPath: String, changes: List<DocumentChange>) =
        QuerySnapshot(documentsOf(collectionPath), changes)

    internal class PendingWrite(val ref: DocumentReference, val data: Map<String, Any?>, val merge: Boolean)

    companion object {
        private val defaultInstance by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = defaultInstance
    }
}
