/*
 * Describes one navigation entry: two titles, selected and unselected icons, and a test tag.
 */
package com.example

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(
    val titleEn: String,
    val titleMm: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val testTag: String
)
