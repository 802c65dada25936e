/*
 * Shows each string emitted to this collector as a snackbar; emit suspends until that snackbar is
 * dismissed, so messages appear one at a time.
 */
package com.melmelor.cloudstorage.storageapp.ui

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

private class SnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
