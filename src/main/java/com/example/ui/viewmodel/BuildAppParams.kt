package com.example.ui.viewmodel

import com.example.data.model.AppLanguage

/**
 * Sync fields are copied one-to-one from sync. The currency string goes straight into
 * currency.
 */
internal suspend fun buildAppParams(
    language: AppLanguage,
    currency: String,
    sync: TrackerViewModel.SyncParams,
) = TrackerViewModel.AppParams(
    language = language,
    currency = currency,
    syncCode = sync.syncCode,
    isSyncEnabled = sync.isSyncEnabled,
    isSyncing = sync.isSyncing,
    syncStatus = sync.syncStatus,
    syncMessage = sync.syncMessage,
    lastSyncTimestamp = sync.lastSyncTimestamp,
    userEmail = sync.userEmail,
    userName = sync.userName,
)
