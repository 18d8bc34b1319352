/*
 * Builds a SyncParams from the code, the enabled and syncing flags, a status/message/timestamp
 * triple and an email/name pair, copying each value unchanged.
 */
package com.example.ui.viewmodel

import com.example.data.sync.SyncStatus

internal suspend fun buildSyncParams(
    code: String,
    enabled: Boolean,
    syncing: Boolean,
    syncState: Triple<SyncStatus, String?, Long>,
    userAcc: Pair<String?, String?>,
) = TrackerViewModel.SyncParams(
    syncCode = code,
    isSyncEnabled = enabled,
    isSyncing = syncing,
    syncStatus = syncState.first,
    syncMessage = syncState.second,
    lastSyncTimestamp = syncState.third,
    userEmail = userAcc.first,
    userName = userAcc.second,
)
