/*
 * Holds one Supabase client, built lazily with auth, storage, database and Google native sign-in
 * installed, plus flags showing whether the build supplied the values it needs. Callers should
 * check isConfigured before touching client, and await ready so the saved session is loaded first.
 */
package com.melmelor.cloudstorage.storageapp.data

import com.melmelor.cloudstorage.storageapp.BuildConfig
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.compose.auth.ComposeAuth
import io.github.jan.supabase.compose.auth.googleNativeLogin
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.storage.Storage

/** App-wide Supabase connection + the constants bound to our project. */
object Supabase {
    private const val SUPABASE_URL = BuildConfig.SUPABASE_URL
    private const val SUPABASE_ANON_KEY = BuildConfig.SUPABASE_KEY
    private const val GOOGLE_WEB_CLIENT_ID = BuildConfig.GOOGLE_WEB_CLIENT_ID

    const val BUCKET = ""

    val isConfigured: Boolean
        get() = SUPABASE_URL.isNotBlank() && SUPABASE_ANON_KEY.isNotBlank()

    /**
     * Kept apart from isConfigured, which ignores the Google client ID.
     */
    val isGoogleConfigured: Boolean
        get() = GOOGLE_WEB_CLIENT_ID.isNotBlank()

    /**
     * Built on first access only, so reading the flags never creates the client.
     */
    val client: SupabaseClient by lazy {
        createSupabaseClient(supabaseUrl = SUPABASE_URL, supabaseKey = SUPABASE_ANON_KEY) {
            install(Auth)
            install(Storage)
            install(Postgrest)
            install(ComposeAuth) { googleNativeLogin(serverClientId = GOOGLE_WEB_CLIENT_ID) }
        }
    }

    /** Wait for supabase-kt to finish loading the saved session. */
    suspend fun ready() = client.auth.awaitInitialization()
}
