package com.melmelor.cloudstorage.storageapp.data

/** A user's current plan and, if it has one, its expiry time in epoch milliseconds. */
data class ActivePlan(
    val plan: Plan,
    val expiresAtMillis: Long?,
)
