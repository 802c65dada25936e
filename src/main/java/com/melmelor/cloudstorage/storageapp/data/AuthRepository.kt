package com.melmelor.cloudstorage.storageapp.data

import android.util.Base64
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.runningFold
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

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

/**
 * Anonymous sessions still report as authenticated. A user without an email, or whose access
 * token payload carries `"is_anonymous":true`, is treated as a guest. The JWT payload is only
 * read here, not verified.
 */
internal fun isGuest(user: UserInfo, accessToken: String): Boolean {
    if (user.email.isNullOrBlank()) return true
    // A JWT has three dot-separated parts and the claims are the second. A malformed token counts
    // as not a guest.
    val payload = accessToken.split('.').getOrNull(1) ?: return false
    val json = runCatching {
        // JWT segments are URL-safe base64 without padding. A decode failure counts as not a
        // guest.
        Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            .toString(Charsets.UTF_8)
    }.getOrNull() ?: return false
    // Plain substring match. Removing spaces also lets `"is_anonymous": true` match.
    return json.replace(" ", "").contains("\"is_anonymous\":true")
}

/** Identity and avatar come from whatever the identity provider put in `user_metadata`. */
internal fun UserInfo.toAccount(): Account {
    return Account(
        uid = id,
        name = userMetadata?.string("full_name") ?: userMetadata?.string("name"),
        email = email,
        avatarUrl = userMetadata?.string("avatar_url") ?: userMetadata?.string("picture"),
    )
}

/**
 * Yields null for missing, non-primitive or blank values, so the caller's fallback key is tried.
 */
private fun JsonObject.string(key: String): String? =
    runCatching { this[key]?.jsonPrimitive?.content }.getOrNull()?.takeIf { it.isNotBlank() }
