// Stand-in: replaces Google Firebase Firestore (com.google.firebase.firestore), which no registry serves
// here. An in-memory database inside this process, with only the members the app calls.
package com.google.firebase.firestore

/** The documents of a collection at one moment, and the changes since the listener's previous snapshot. */
class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>, val documentChanges: List<DocumentChange>)
