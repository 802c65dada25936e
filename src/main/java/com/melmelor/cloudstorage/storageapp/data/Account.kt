package com.melmelor.cloudstorage.storageapp.data

/** The signed-in user. */
data class Account(
    val uid: String,
    val name: String?,
    val email: String?,
    val avatarUrl: String?,
)
