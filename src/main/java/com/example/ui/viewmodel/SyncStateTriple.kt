/*
 * Groups sync status, optional message and timestamp into the triple that buildSyncParams reads as
 * syncState.
 */
package com.example.ui.viewmodel

import com.example.data.sync.SyncStatus

internal suspend fun syncStateTriple(
    status: SyncStatus,
    msg: String?,
    timestamp: Long,
): Triple<SyncStatus, String?, Long> =
    Triple(status, msg, timestamp)
