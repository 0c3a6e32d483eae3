package com.lo.couple.ui

import androidx.annotation.StringRes
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.lo.couple.AppViewModel
import com.lo.couple.GoogleSignIn
import kotlinx.coroutines.launch

/** Connexion (ou liaison) Google : sélection du compte, puis jeton envoyé au serveur. */
@Composable
fun GoogleButton(vm: AppViewModel, enabled: Boolean, @StringRes label: Int) {
    val context = LocalContext.current
    // The scope belongs to this composable, so a pending sign-in is cancelled if the button leaves
    // the composition.
    val scope = rememberCoroutineScope()
    OutlinedButton(
        onClick = {
            scope.launch {
                // null: the user cancelled the account picker, nothing to do.
                try {
                    GoogleSignIn.firebaseIdToken(context)?.let(vm::signInWithGoogle)
                } catch (e: GoogleSignIn.Unavailable) {
                    // Only Unavailable is caught here and reported by its key. Other exceptions
                    // are not handled in this block.
                    vm.googleFailed("google_unavailable")
                }
            }
        },
        enabled = enabled,
    ) { Text(stringResource(label)) }
}
