// Stand-in for compose-auth's Android artifact (supabase-kt 3.x), which no registry serves: only
// the members this app calls. Google sign-in goes through androidx.credentials and Sign in with
// Google (googleid), then hands the ID token to Supabase Auth.
package io.github.jan.supabase.compose.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.plugins.SupabasePlugin
import io.github.jan.supabase.plugins.SupabasePluginProvider
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CancellationException

/** Plugin that holds the native sign-in settings. */
class ComposeAuth(
    override val config: Config,
    override val supabaseClient: SupabaseClient,
) : SupabasePlugin<ComposeAuth.Config> {

    class Config {
        /** The Google web client id that ID tokens are issued for; null when not set up. */
        var googleServerClientId: String? = null
    }

    companion object : SupabasePluginProvider<Config, ComposeAuth> {
        override val key = "composeauth"
        override fun createConfig(init: Config.() -> Unit) = Config().apply(init)
        override fun create(supabaseClient: SupabaseClient, config: Config) = ComposeAuth(config, supabaseClient)
    }
}

/** Signs in with Google's own account picker for ID tokens issued to [serverClientId]. */
fun ComposeAuth.Config.googleNativeLogin(serverClientId: String) {
    googleServerClientId = serverClientId
}

val SupabaseClient.composeAuth: ComposeAuth
    get() = pluginManager.getPlugin(ComposeAuth)

/** How a native sign-in ended. */
sealed interface NativeSignInResult {
    data object Success : NativeSignInResult
    data object ClosedByUser : NativeSignInResult
    data class Error(val message: String) : NativeSignInResult
}

/** Starts a sign-in; the flow itself runs in the composition that remembered this state. */
class NativeSignInState {
    /** The raw nonce of the flow in progress, or null when idle. */
    internal var nonce by mutableStateOf<String?>(null)

    fun startFlow() {
        nonce = UUID.randomUUID().toString()
    }
}

/**
 * Asks the phone's credential manager for a Google ID token carrying the SHA-256 of a fresh nonce,
 * then signs in to Supabase with the token and the raw nonce.
 */
@Composable
fun ComposeAuth.rememberSignInWithGoogle(onResult: (NativeSignInResult) -> Unit): NativeSignInState {
    val state = remember { NativeSignInState() }
    val context = LocalContext.current
    LaunchedEffect(state.nonce) {
        val nonce = state.nonce ?: return@LaunchedEffect
        val result = try {
            val hashed = MessageDigest.getInstance("SHA-256").digest(nonce.toByteArray())
                .joinToString("") { "%02x".format(it) }
            val option = GetSignInWithGoogleOption.Builder(config.googleServerClientId.orEmpty())
                .setNonce(hashed)
                .build()
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            val credential = CredentialManager.create(context).getCredential(context, request).credential
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
                supabaseClient.auth.signInWith(IDToken) {
                    idToken = token
                    provider = Google
                    this.nonce = nonce
                }
                NativeSignInResult.Success
            } else {
                NativeSignInResult.Error("Unexpected credential type ${credential.type}")
            }
        } catch (e: GetCredentialCancellationException) {
            NativeSignInResult.ClosedByUser
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            NativeSignInResult.Error(e.message ?: e.toString())
        }
        state.nonce = null
        onResult(result)
    }
    return state
}
