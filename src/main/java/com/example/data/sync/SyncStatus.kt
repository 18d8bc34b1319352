/*
 * Sync states; ERROR is set when Firestore denies permission.
 */
package com.example.data.sync

/**
 * Represents the current real-time synchronization state.
 */
enum class SyncStatus {
    IDLE,
    SYNCING,
    CONNECTED,
    OFFLINE_OR_UNCONFIGURED,
    ERROR
}
