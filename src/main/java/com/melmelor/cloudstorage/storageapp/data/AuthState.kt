package com.melmelor.cloudstorage.storageapp.data

/** The session state as far as the UI is concerned. */
sealed interface AuthState {
    /** Session not restored yet. */
    data object Loading : AuthState

    /**
     * Also covers guest sessions and users without an email.
     */
    data object SignedOut : AuthState

    data class SignedIn(val account: Account) : AuthState

    /** No Supabase project is configured. */
    data object NotConfigured : AuthState
}
