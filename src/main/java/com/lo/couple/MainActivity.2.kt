package com.lo.couple

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.lo.couple.ui.GalleryPage
import com.lo.couple.ui.HomeScreen
import com.lo.couple.ui.MapScreen
import com.lo.couple.ui.PlayScreen
import com.lo.couple.ui.UsScreen

// 有持久化的崩溃日志时弹窗显示，确认后清除
@Composable
fun CrashDialog() {
    val ctx = LocalContext.current
    var report by remember { mutableStateOf(CrashLog.read(ctx)) }
    val text = report ?: return
    AlertDialog(
        onDismissRequest = {},
        title = { Text(stringResource(R.string.crash_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.crash_hint))
                SelectionContainer { Text(text) }
            }
        },
        confirmButton = { TextButton(onClick = { CrashLog.clear(ctx); report = null }) { Text(stringResource(R.string.crash_ok)) } },
        dismissButton = null,
    )
}

// 底部 tab 导航（各页面在 ui/ 下各自的文件里）
@Composable
fun MainTabs(state: UiState, me: Me, partner: Partner, couple: Couple, vm: AppViewModel) {
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    val ctx = LocalContext.current
    LaunchedEffect(Unit) { LocationService.start(ctx) } // 启动定位服务
    Scaffold(
        bottomBar = {
            NavigationBar {
                Tab.entries.forEach { t ->
                    NavigationBarItem(selected = tab == t, onClick = { tab = t }, icon = { Text(t.name) })
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            when (tab) {
                Tab.HOME -> HomeScreen(state, me, partner, couple, vm)
                Tab.MAP -> MapScreen(state, me, partner, couple, vm)
                Tab.GAMES -> PlayScreen(state, me, partner, couple, vm)
                Tab.MEMORIES -> GalleryPage(vm, partner.name, null)
                Tab.US -> UsScreen(state, me, partner, couple, vm)
            }
        }
    }
}
