package com.melmelor.cloudstorage.storageapp.ui

import android.util.Log

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.melmelor.cloudstorage.storageapp.ui.files.CloudViewModel

/**
 * Deletes every file first, then the account. On failure the "deleting"
 * state is cleared and the error is shown in a snackbar; on success the
 * state is left as it is.
 */
internal suspend fun deleteAccountAndReport(
    vm: CloudViewModel,
    deleteAccountAction: suspend () -> Unit,
    snackbar: SnackbarHostState,
    deleting: MutableState<Boolean>,
) {
    try {
        // Files go first; if any deletion throws, deleteAccountAction never runs and the account
        // remains.
        vm.deleteAllFiles()
        deleteAccountAction()
    } catch (e: Exception) {
        Log.w("CloudBox", "Account deletion failed", e)
        // Cleared before showSnackbar, which suspends until dismissal, so the deleting state ends
        // at once.
        deleting.value = false
        snackbar.showSnackbar("Couldn't delete your account: ${e.localizedMessage}")
    }
}
