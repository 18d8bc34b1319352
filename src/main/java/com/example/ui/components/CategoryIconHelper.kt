/*
 * Maps a stored category icon key to a Material icon vector for drawing, falling back to a generic
 * category icon.
 */
package com.example.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.CurrencyExchange
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LaptopMac
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Matching is exact and case-sensitive, so "Home" or " home" gets the default Category icon rather
 * than Home. Any unknown, empty or renamed key also gets the default, so an icon key saved earlier
 * never makes this call fail. For example, "laptop_mac" gives LaptopMac, but "laptop" gives
 * Category. To add a category, add a branch whose key uses exactly the spelling stored with the
 * category.
 */
fun getCategoryIcon(iconKey: String): ImageVector = when (iconKey) {
    "restaurant" -> Icons.Default.Restaurant
    "shopping_bag" -> Icons.Default.ShoppingBag
    "account_balance" -> Icons.Default.AccountBalance
    "receipt_long" -> Icons.Default.ReceiptLong
    "trending_up" -> Icons.Default.TrendingUp
    "school" -> Icons.Default.School
    "currency_exchange" -> Icons.Default.CurrencyExchange
    "swap_horiz" -> Icons.Default.SwapHoriz
    "account_balance_wallet" -> Icons.Default.AccountBalanceWallet
    "sports_esports" -> Icons.Default.SportsEsports
    "home" -> Icons.Default.Home
    "store" -> Icons.Default.Store
    "more_horiz" -> Icons.Default.MoreHoriz
    "card_giftcard" -> Icons.Default.CardGiftcard
    "volunteer_activism" -> Icons.Default.VolunteerActivism
    "directions_car" -> Icons.Default.DirectionsCar
    "family_restroom" -> Icons.Default.FamilyRestroom
    "payments" -> Icons.Default.Payments
    "medical_services" -> Icons.Default.MedicalServices
    "laptop_mac" -> Icons.Default.LaptopMac
    else -> Icons.Default.Category
}
