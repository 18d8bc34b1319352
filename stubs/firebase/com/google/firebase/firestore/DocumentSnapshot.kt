// Stand-in: replaces Google Firebase Firestore (com.google.firebase.firestore), which no registry serves
// here. An in-memory database inside this process, with only the members the app calls.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>) {
    /**
     * Dots here are literal; Firestore reads them as nested paths.
     */
    fun getString(field: String): String? = data[field] as String?

    fun getBoolean(field: String): Boolean? = data[field] as Boolean?

    fun getDouble(field: String): Double? = (data[field] as Number?)?.toDouble()

    fun getLong(field: String): Long? = (data[field] as Number?)?.toLong()
}
