@file:JvmName("AuthRepositoryKt")

package com.melmelor.cloudstorage.storageapp.data

import android.util.Base64
import io.github.jan.supabase.auth.user.UserInfo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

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
internal fun io.github.jan.supabase.auth.user.UserInfo.toAccount(): Account {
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
