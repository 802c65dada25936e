/*
 * Describes one subscription record for serialization; SerialName maps snake_case keys such as
 * txn_ref to properties, and the UPI fields default to null when missing.
 */
package com.melmelor.cloudstorage.storageapp.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val plan: String,
    val amount: Double,
    val status: String,
    @SerialName("txn_ref") val txnRef: String,
    @SerialName("upi_txn_id") val upiTxnId: String? = null,
    @SerialName("upi_response") val upiResponse: String? = null,
    @SerialName("expires_at") val expiresAt: String,
)
