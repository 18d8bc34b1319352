/*
 * Lists wallet choices with ids and names.
 */
package com.example.data.model

enum class WalletType(
    val id: String,
    val nameEn: String,
    val nameMm: String
) {
    ALL("all", "All", "အားလုံး"),
    CASH("cash", "Cash", "ငွေသား"),
    KPAY("kpay", "KPay", "KPay");

    /**
     * These getters return the names, giving the labelEn and labelMm properties that the other
     * enums also have.
     */
    val labelEn: String get() = nameEn
    val labelMm: String get() = nameMm
}
