package com.lo.couple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lo.couple.ui.ErrorText
import com.lo.couple.ui.FullScreenPageHost
import com.lo.couple.ui.GoogleButton
import com.lo.couple.ui.HeartsOverlay
import com.lo.couple.ui.LockOverlay
import kotlinx.coroutines.launch

/** Écran racine : accueil, appairage ou onglets selon la session, avec les calques par-dessus. */
@Composable
fun CoupleContent(activity: MainActivity) {
    val vm = activity.vm
    val state by vm.state.collectAsState()
    val snapshot = state.snapshot
    // Chaque nouvel instantané : cache du widget et couleurs du couple.
    LaunchedEffect(snapshot) { SnapshotSaver(snapshot, activity)() }

    Box(Modifier.fillMaxSize()) {
        val partner = snapshot?.partner
        val couple = snapshot?.couple
        when {
            !state.registered -> Welcome(state, vm)
            snapshot == null -> Loading(state, activity)
            partner == null || couple == null -> Pairing(state, vm, activity)
            else -> MainTabs(state, snapshot.me, partner, couple, vm)
        }
        HeartsOverlay(vm.heartBursts)
        FullScreenPageHost()
        LockOverlay(activity)
    }
    CrashDialog()
}

@Composable
private fun Page(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }
}

/** Accueil : prénom, code de récupération ou compte Google. */
@Composable
private fun Welcome(state: UiState, vm: AppViewModel) {
    var name by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var recovering by rememberSaveable { mutableStateOf(false) }
    Page {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.welcome_tagline))
        GoogleButton(vm, !state.busy, R.string.welcome_google)
        Text(stringResource(R.string.welcome_or_name))
        OutlinedTextField(
            name, { name = it },
            label = { Text(stringResource(R.string.welcome_name)) }, singleLine = true,
        )
        Button(onClick = { vm.register(name) }, enabled = !state.busy && name.isNotBlank()) {
            Text(stringResource(R.string.welcome_start))
        }
        TextButton(onClick = { recovering = !recovering }) { Text(stringResource(R.string.welcome_recover)) }
        if (recovering) {
            OutlinedTextField(
                code, { code = it },
                label = { Text(stringResource(R.string.welcome_recovery_code)) }, singleLine = true,
            )
            Button(onClick = { vm.recover(code) }, enabled = !state.busy && code.isNotBlank()) {
                Text(stringResource(R.string.welcome_recover_go))
            }
        }
        ErrorText(state.error)
    }
}

/** Inscrit, en attente du premier instantané. */
@Composable
private fun Loading(state: UiState, activity: MainActivity) {
    Page {
        CircularProgressIndicator()
        ErrorText(state.error)
        RefreshButton(activity)
    }
}

/** Rafraîchissement manuel, sans attendre la synchro. */
@Composable
private fun RefreshButton(activity: MainActivity) {
    val scope = rememberCoroutineScope()
    TextButton(onClick = { scope.launch { RefreshAction(activity)() } }) { Text(stringResource(R.string.refresh)) }
}

/** Appairage : créer un code à donner, ou saisir celui du partenaire. */
@Composable
private fun Pairing(state: UiState, vm: AppViewModel, activity: MainActivity) {
    var code by rememberSaveable { mutableStateOf("") }
    Page {
        Text(stringResource(R.string.pair_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.pair_intro))
        val invite = state.inviteCode
        if (invite == null) {
            Button(onClick = vm::createCode, enabled = !state.busy) { Text(stringResource(R.string.pair_create)) }
        } else {
            SelectionContainer {
                Text(invite, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            }
        }
        Text(stringResource(R.string.pair_or))
        Text(stringResource(R.string.pair_enter), fontWeight = FontWeight.Bold)
        OutlinedTextField(
            code, { code = it },
            label = { Text(stringResource(R.string.pair_code_hint)) }, singleLine = true,
        )
        Button(onClick = { vm.join(code.trim()) }, enabled = !state.busy && code.isNotBlank()) {
            Text(stringResource(R.string.pair_join))
        }
        ErrorText(state.error)
        // Le partenaire a peut-être déjà rejoint.
        RefreshButton(activity)
    }
}
