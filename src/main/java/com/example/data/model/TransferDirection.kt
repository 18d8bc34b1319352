/*
 * Defines the two transfers between KPay and cash, each with an id, source and destination wallet
 * ids, and En and Mm labels.
 */
package com.example.data.model

enum class TransferDirection(
    val id: String,
    val fromWallet: String,
    val toWallet: String,
    val labelEn: String,
    val labelMm: String
) {
    /**
     * The wallet strings match the ids used by WalletType and the default payment methods.
     */
    KPAY_TO_CASH(
        id = "kpay_to_cash",
        fromWallet = "kpay",
        toWallet = "cash",
        labelEn = "KPay ➔ Cash (Withdraw)",
        labelMm = "KPay မှ ငွေသားသို့ (ငွေထုတ်)"
    ),
    CASH_TO_KPAY(
        id = "cash_to_kpay",
        fromWallet = "cash",
        toWallet = "kpay",
        labelEn = "Cash ➔ KPay (Deposit)",
        labelMm = "ငွေသားမှ KPay သို့ (ငွေသွင်း)"
    )
}
