/*
 * Gets a Firebase ID token by letting the user pick a Google account through Credential Manager,
 * then signing into Firebase with that account's Google ID token. Cancelling the picker yields
 * null. Credential errors, an unexpected credential type, or a Firebase result missing its user or
 * token surface as Unavailable. The suspend function must run in a coroutine and awaits sign-in
 * before fetching the token.
 */
package com.lo.couple

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.tasks.await

object GoogleSignIn {

    /**
     * Carries the library's message when it has one, else a fixed fallback text.
     */
    class Unavailable(message: String) : Exception(message)

    // Échange l'ID token Google contre un jeton Firebase ; null si
    // l'utilisateur annule la sélection du compte.
    suspend fun firebaseIdToken(context: Context): String? {
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(context.getString(R.string.default_web_client_id))
            .setFilterByAuthorizedAccounts(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        /**
         * Cancellation is caught before its parent GetCredentialException; in the reverse order a
         * cancel would become Unavailable instead of null.
         */
        val result = try {
            CredentialManager.create(context).getCredential(context, request)
        } catch (e: GetCredentialCancellationException) {
            return null
        } catch (e: GetCredentialException) {
            throw Unavailable(e.message ?: "Google indisponible")
        }
        val credential = try {
            result.credential
        } catch (e: GetCredentialCancellationException) {
            return null
        } catch (e: GetCredentialException) {
            throw Unavailable(e.message ?: "Google indisponible")
        }
        /**
         * Only a Google ID token credential is parsed; any other type stops here.
         */
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) throw Unavailable("identifiant inattendu")

        val googleIdToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        val authResult = FirebaseAuth.getInstance()
            .signInWithCredential(GoogleAuthProvider.getCredential(googleIdToken, null)).await()
        val firebaseUser = authResult.user ?: throw Unavailable("Firebase sans utilisateur")
        /**
         * Passing true forces a fresh token instead of a cached one.
         */
        val tokenResult = firebaseUser.getIdToken(true).await()
        return tokenResult.token ?: throw Unavailable("Firebase sans jeton")
    }
}
