package com.melmelor.cloudstorage.storageapp.ui.files

/** Count + total bytes for one category. */
data class CategoryStats(val count: Int, val bytes: Long)
