package com.melmelor.cloudstorage.storageapp.data

/** One entry — either a sub-folder or a file. */
data class CloudItem(
    val name: String,
    val path: String,
    val isFolder: Boolean,
    val sizeBytes: Long = 0,
    val updatedMillis: Long = 0,
    val contentType: String? = null,
) {
    /**
     * Recomputed from contentType and name on every read, never stored.
     */
    val category: FileCategory get() = FileCategory.of(this)
}
