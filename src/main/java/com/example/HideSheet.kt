/*
 * Suspends until the given Material 3 bottom sheet has finished hiding.
 */
package com.example

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

/**
 * The opt-in is required because SheetState is experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class) internal suspend fun hideSheet(sheetState: SheetState) = sheetState.run { hide() }
