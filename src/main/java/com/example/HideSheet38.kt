package com.example

import androidx.compose.material3.SheetState

/**
 * Suspends until the sheet is hidden; cancelling the caller interrupts the animation.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class) internal suspend fun hideSheet38(sheetState: SheetState) = sheetState.run { hide() }
