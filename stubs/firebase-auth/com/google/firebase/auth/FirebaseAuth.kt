// Stand-in for com.google.firebase:firebase-auth, which the package registry does not serve.
// Only the members GoogleSignIn.kt calls. Sign-in succeeds at once; the id token it yields is
// "stub-google:" + the Google id token exactly as Credential Manager returned it, the form the
// server replacement accepts at /auth/google.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    /**
     * Succeeds at once and never fails, unlike Firebase, which signs in remotely.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        Tasks.forResult(AuthResult(FirebaseUser(credential.idToken)))

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseUser internal constructor(private val googleIdToken: String?) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult(googleIdToken?.let { "stub-google:$it" }))
}

class GetTokenResult internal constructor(val token: String?)
