package com.melmelor.cloudstorage.storageapp.data

/** An in-flight upload. */
data class UploadProgress(
    val id: Long,
    val fileName: String,
    val fraction: Float,
)
