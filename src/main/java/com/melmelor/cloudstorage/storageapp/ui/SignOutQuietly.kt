package com.melmelor.cloudstorage.storageapp.ui

import android.util.Log

import com.melmelor.cloudstorage.storageapp.data.AuthRepository

// Signs out, logging any failure instead of propagating it.
internal suspend fun signOutQuietly(auth: AuthRepository) {
    // runCatching traps every Throwable, cancellation included, so no failure ever reaches the
    // caller.
    runCatching { auth.signOut() }
        .onFailure { t -> Log.w("CloudBox", "Sign out failed", t) }
}
