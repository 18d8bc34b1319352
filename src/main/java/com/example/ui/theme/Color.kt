/*
 * Defines the app's fixed palette as top-level Color constants, grouped into brand, light-surface,
 * dark slate, transaction, warning and accent sets. Theme.kt builds its fixed light and dark
 * Material color schemes from many of them.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Cobalt primary
val CobaltPrimary = Color(0xFF087FEF)
val CobaltPrimaryDark = Color(0xFF0759C7)
val CobaltContainer = Color(0xFFDCEEFF)
val OnCobaltContainer = Color(0xFF052B55)

/**
 * The light scheme takes its secondary and secondary-container roles from this pair.
 */
val CobaltSecondary = Color(0xFF3F617E)
val CobaltSecondaryContainer = Color(0xFFDCE9F5)

// Surfaces & Background
val BackgroundLight = Color(0xFFF5F8FC)
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFF0F4F8)
val OutlineLight = Color(0xFFE2E8F0)
val OutlineVariantLight = Color(0xFFF1F5F9)

// Dark theme slate
val Slate950 = Color(0xFF0B0F17)
val Slate900 = Color(0xFF0F172A)
val Slate850 = Color(0xFF161E31)
val Slate800 = Color(0xFF1E293B)
val Slate700 = Color(0xFF334155)
val Slate600 = Color(0xFF475569)
val Slate400 = Color(0xFF94A3B8)
val Slate200 = Color(0xFFE2E8F0)
val Slate100 = Color(0xFFF1F5F9)
val Slate50 = Color(0xFFF8FAFC)

// Transaction indicators
val IncomeEmerald = Color(0xFF059669)
val IncomeEmeraldContainer = Color(0xFFD1FAE5)
val IncomeEmeraldDark = Color(0xFF065F46)

val ExpenseRose = Color(0xFFE11D48)
val ExpenseRoseContainer = Color(0xFFFFE4E6)
val ExpenseRoseDark = Color(0xFF9F1239)

// Warning/Budget alerts
val WarningAmber = Color(0xFFF59E0B)
val WarningAmberContainer = Color(0xFFFEF3C7)

// Accents
val GoldenSun = Color(0xFFFBBF24)
val CoinGold = Color(0xFFFFB800)
val SkyBlue = Color(0xFF23B4FF)
