/*
 * Groups four callbacks, each given the CloudItem it acts on, into one object that can be passed
 * around.
 */
package com.melmelor.cloudstorage.storageapp.ui.components

import com.melmelor.cloudstorage.storageapp.data.CloudItem

class FileActions(
    val open: (CloudItem) -> Unit,
    val download: (CloudItem) -> Unit,
    val share: (CloudItem) -> Unit,
    val delete: (CloudItem) -> Unit,
)
