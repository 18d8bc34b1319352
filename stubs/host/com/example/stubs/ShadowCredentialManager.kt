// Stand-in for the Google account provider on the device (Google Play services' sign-in, which this
// machine lacks). Under Robolectric SDK 35 androidx.credentials hands getCredential to the framework
// android.credentials.CredentialManager, whose service never answers; this shadow answers instead, as
// the provider would: a Google ID token credential for the account the run set, or "user cancelled"
// when no account is set. Registered for every run in src/test/resources/robolectric.properties.
package com.example.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    companion object {
        /** The Google account on the device that the user picks; null makes the picker cancel. */
        @Volatile
        @JvmStatic
        var accountEmail: String? = null

        @Volatile
        @JvmStatic
        var accountName: String? = null

        /** Sets the account the next sign-ins pick, or none (null) so they cancel. */
        @JvmStatic
        fun setAccount(email: String?, displayName: String? = null) {
            accountName = displayName
            accountEmail = email
        }

        private const val SERVER_CLIENT_ID =
            "com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID"
        private const val NONCE = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_NONCE"
    }

    @Implementation
    protected fun getCredential(
        context: Context?,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.firstOrNull {
            it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        }
        val email = accountEmail
        val name = accountName
        if (cancellationSignal?.isCanceled == true) return
        if (option == null) {
            executor.execute {
                callback.onError(
                    GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No provider for this request")
                )
            }
            return
        }
        if (email == null) {
            executor.execute {
                callback.onError(
                    GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "No Google account was picked")
                )
            }
            return
        }
        // Only the client id and nonce are read, so filterByAuthorizedAccounts has no effect;
        // Google's provider would find no credential for an account never authorized.
        val options = option.credentialRetrievalData
        val idToken = idToken(email, name, options.getString(SERVER_CLIENT_ID), options.getString(NONCE))
        // Given and family names and the profile picture, which Google's provider can fill, stay
        // unset.
        val data = GoogleIdTokenCredential.Builder()
            .setId(email)
            .setIdToken(idToken)
            .setDisplayName(name)
            .build()
            .data
        executor.execute {
            callback.onResult(
                GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))
            )
        }
    }

    /** An unsigned JWT ("alg": "none") whose payload names the account. */
    private fun idToken(email: String, name: String?, audience: String?, nonce: String?): String {
        val now = System.currentTimeMillis() / 1000
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        // sub is a name UUID of the lowercased email and email_verified is always true; Google
        // gives a numeric account id and the real verification state.
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", audience)
            .put("sub", UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString())
            .put("email", email)
            .put("email_verified", true)
            .put("name", name)
            .put("nonce", nonce)
            .put("iat", now)
            .put("exp", now + 3600)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return encoder.encodeToString(header.toString().toByteArray()) + "." +
            encoder.encodeToString(payload.toString().toByteArray()) + "."
    }
}
