// Stand-in for the Google account on the phone (a sign-in service, not rebuilt): a credential
// provider that answers Sign in with Google with an ID token for one account, issued to the
// client id the app asks for and carrying the request's nonce.
package stubs.phone

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GoogleAccount(@Suppress("unused") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // Unlike the phone's real Sign in with Google, which shows an account chooser, this
        // answers at once with one fixed account, and it ignores every option but the first Sign
        // in with Google one.
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        executor.execute {
            if (option == null) {
                callback.onError(NoCredentialException("Only Sign in with Google is offered"))
            } else {
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(EMAIL)
                    .setDisplayName(NAME)
                    .setProfilePictureUri(Uri.parse(PICTURE))
                    .setIdToken(idToken(option.serverClientId, option.nonce))
                    .build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("Not offered")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        const val NAME = "Asha Rao"
        const val EMAIL = "asha.rao@example.com"
        const val SUBJECT = "104200000000000000001"

        /** The account's picture: a plain teal square. */
        const val PICTURE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mPgm9KBFTEMLQkA/exKgVh8g/AAAAAASUVORK5CYII="

        /** An unsigned three-part JWT with Google's claims for this account. */
        fun idToken(audience: String, nonce: String?): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val claims = buildJsonObject {
                put("iss", "https://accounts.google.com")
                put("aud", audience)
                put("sub", SUBJECT)
                put("email", EMAIL)
                put("email_verified", true)
                put("name", NAME)
                put("picture", PICTURE)
                put("nonce", nonce)
                put("exp", System.currentTimeMillis() / 1000 + 3600)
            }
            // Real Google ID tokens carry an RS256 signature made with Google's keys. Here the
            // header names no algorithm and the third part is just an encoded fixed word.
            return listOf("""{"alg":"none","typ":"JWT"}""", claims.toString(), "standin")
                .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        }
    }
}
