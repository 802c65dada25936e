package com.melmelor.cloudstorage.storageapp.data

/** Result of a UPI deep-link round trip. */
sealed interface UpiResult {
    data class Success(val upiTxnId: String?, val raw: String) : UpiResult
    data class Submitted(val upiTxnId: String?, val raw: String) : UpiResult // pending
    data class Failed(val raw: String) : UpiResult
    data object NoResponse : UpiResult                                       // empty response or no status
}
