package com.melmelor.cloudstorage.storageapp.data

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.runningFold

/**
 * Authentication. Maps the Supabase session status onto [AuthState] and performs sign-out and
 * account deletion.
 */
class AuthRepository {

    /** Observes the session; emits only [AuthState.NotConfigured] when Supabase isn't configured. */
    val state: Flow<AuthState> =
        if (!Supabase.isConfigured) {
            flowOf(AuthState.NotConfigured)
        } else {
            // runningFold emits Loading before the first status arrives. distinctUntilChanged
            // drops repeats, such as a token refresh that maps to an equal SignedIn.
            Supabase.client.auth.sessionStatus
                .runningFold<SessionStatus, AuthState>(AuthState.Loading) { previous, status ->
                    when (status) {
                        is SessionStatus.Authenticated -> {
                            val user = status.session.user
                            // Guest and anonymous sessions map to SignedOut even though Supabase
                            // reports them as authenticated.
                            if (user == null || isGuest(user, status.session.accessToken)) {
                                AuthState.SignedOut
                            } else {
                                AuthState.SignedIn(user.toAccount())
                            }
                        }
                        is SessionStatus.NotAuthenticated -> AuthState.SignedOut
                        is SessionStatus.Initializing,
                        is SessionStatus.RefreshFailure ->
                            if (previous is AuthState.SignedIn) previous else AuthState.Loading
                    }
                }
                .distinctUntilChanged()
        }

    suspend fun signOut() {
        Supabase.client.auth.signOut()
    }

    /**
     * Deletes the current user's account via the `delete_my_account` RPC, then ends the local
     * session.
     */
    suspend fun deleteAccount() {
        Supabase.ready()
        val postgrest = Supabase.client.postgrest
        // If this throws, the exception propagates and the local session is left untouched.
        postgrest.rpc("delete_my_account")
        // Best-effort cleanup: failing to end the local session must not fail the deletion.
        runCatching { Supabase.client.auth.signOut() }
        // Wrapped separately, so this still runs when signOut fails.
        runCatching { Supabase.client.auth.clearSession() }
    }
}
