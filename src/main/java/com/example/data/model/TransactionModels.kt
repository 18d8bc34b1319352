/*
 * Supplies the default payment method list and helpers that turn a year and month into display
 * text, or a timestamp into a month key. Both formatters take a 1-based month and fall back to a
 * plain numbered label outside 1..12 rather than throwing.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val defaultPaymentMethods = listOf(
    PaymentMethodItem("cash", "Cash", "ငွေသား"),
    PaymentMethodItem("kpay", "KBZPay (KPay)", "KPay"),
    PaymentMethodItem("wavepay", "WavePay", "WavePay"),
    PaymentMethodItem("bank", "Mobile Banking", "ဘဏ်အကောင့်"),
    PaymentMethodItem("card", "Card", "ကတ်")
)

fun formatMonthMm(year: Int, month1Based: Int): String {
    val mmNames = listOf(
        "ဇန်နဝါရီ",
        "ဖေဖော်ဝါရီ",
        "မတ်",
        "ဧပြီ",
        "မေ",
        "ဇွန်",
        "ဇူလိုင်",
        "ဩဂုတ်",
        "စက်တင်ဘာ",
        "အောက်တိုဘာ",
        "နိုဝင်ဘာ",
        "ဒီဇင်ဘာ"
    )
    // For example, month 13 yields the number with the Mm suffix instead of an index error.
    val name = if (month1Based in 1..12) mmNames[month1Based - 1] else "$month1Based လ"
    return "$name $year"
}

fun formatMonthEn(year: Int, month1Based: Int): String {
    val enNames = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    )
    val name = if (month1Based in 1..12) enNames[month1Based - 1] else "Month $month1Based"
    return "$name $year"
}

fun getMonthKey(timestamp: Long): String {
    // Locale.US keeps the digits ASCII, so a March 2024 timestamp gives "2024-03"; the default
    // time zone decides which month a timestamp falls in.
    val sdf = SimpleDateFormat("yyyy-MM", Locale.US)
    return sdf.format(Date(timestamp))
}
