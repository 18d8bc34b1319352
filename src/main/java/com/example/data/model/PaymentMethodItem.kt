/*
 * Pairs a payment method id with its English and Mm names.
 */
package com.example.data.model

data class PaymentMethodItem(
    val id: String,
    val nameEn: String,
    val nameMm: String
)
