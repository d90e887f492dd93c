/*
 * Compose UI for an app catalogue that shows one of three bodies inside a Scaffold: a sign-in
 * card, a settings card, or the catalogue with two tabs. The choice depends on model.signedIn and
 * a local settings flag. Apart from the tab index and that flag, all state lives in
 * StoreViewModel: composables read its properties and call its methods from click handlers.
 * Catalogue rows are split between the tabs by their invited flag, and each row is drawn by
 * AppCard, whose action depends on download, update and install state. When sign-in becomes true,
 * a LaunchedEffect starts refresh and autoUpdateAll side by side.
 */
package ru.jalnerio.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jalnerio.store.domain.CatalogueRow

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreScreen(model: StoreViewModel) {
    // Tab 0 lists invited apps and tab 1 the others. The index is held with remember, not
    // rememberSaveable, so it resets to 0 after a configuration change.
    var tab by remember { mutableIntStateOf(0) }
    var settings by remember { mutableStateOf(false) }
    // Jobs launched in this scope are cancelled only when StoreScreen leaves composition, not when
    // the LaunchedEffect below restarts.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (settings) "Настройки" else "Updat") },
                actions = {
                    if (model.signedIn) {
                        OutlinedButton(
                            onClick = { settings = !settings },
                            modifier = Modifier.padding(end = 8.dp),
                        ) { Text(if (settings) "Updat" else "Настройки") }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The sign-in check comes before the settings check, so a signed-out user never sees
            // settings even if the settings flag is still true.
            if (!model.signedIn) {
                SignIn(model)
                // return@Column ends the Column's content lambda early, so nothing below it is
                // composed for this body.
                return@Column
            }
            if (settings) {
                Settings(model, onBack = { settings = false })
                return@Column
            }

            // Ask for the install permission above the catalogue until it is granted.
            if (!model.canInstall()) {
                AllowInstall(model)
            }

            TabRow(selectedTabIndex = tab) {
                Tab(
                    selected = tab == 0,
                    onClick = { tab = 0 },
                    text = { Text("Приглашения") },
                )
                Tab(
                    selected = tab == 1,
                    onClick = { tab = 1 },
                    text = { Text("Можно скачать") },
                )
            }

            // The same error text also appears in SignIn, so it shows whichever body is active.
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Each row lands in exactly one tab. For example, a row with invited = true is kept
            // only when tab == 0, and a row with invited = false only when tab == 1.
            val visible = model.rows.filter { it.app.invited == (tab == 0) }
            // When the list is empty, this message is shown and the LazyColumn below is still
            // composed, just with no items.
            if (visible.isEmpty()) {
                Text(
                    if (tab == 0) {
                        "Пока нет приглашений. Разработчик пришлёт письмо, когда откроет доступ."
                    } else "Открытых приложений пока нет.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Slugs act as item keys, so they keep item identity stable across refreshes.
                // LazyColumn requires these keys to be unique within visible.
                items(visible, key = { it.app.slug }) { row -> AppCard(row, model) }
            }
        }
    }

    // Re-runs whenever the sign-in state changes.
    LaunchedEffect(model.signedIn) {
        if (model.signedIn) {
            // The two calls run concurrently with no ordering between them. Because they use scope
            // rather than the effect's own scope, a later change of signedIn does not cancel them.
            scope.launch { model.refresh() }
            scope.launch { model.autoUpdateAll() }
        }
    }
}

@Composable
private fun SignIn(model: StoreViewModel) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Сборки приложений", style = MaterialTheme.typography.headlineSmall)
            Text("Войдите через Яндекс, чтобы увидеть приложения, к которым вам открыли доступ, и обновлять их.")
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { model.signIn() }) { Text("Войти через Яндекс") }
        }
    }
}

@Composable
private fun AllowInstall(model: StoreViewModel) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Разрешите установку приложений", style = MaterialTheme.typography.titleMedium)
            Text(
                "Android спросит разрешение один раз: без него Updat не сможет ставить и обновлять приложения.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Button(onClick = { model.openInstallSettings() }) { Text("Разрешить") }
        }
    }
}

@Composable
internal fun AppCard(row: CatalogueRow, model: StoreViewModel) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(row.app.name, style = MaterialTheme.typography.titleMedium)
            Text(Strings.version(row.app.versionName, row.app.versionCode), style = MaterialTheme.typography.bodySmall)
            // Bytes are converted to mebibytes with one decimal. For example, 5,242,880 /
            // 1,048,576 = 5.0 gives "5.0". format uses the default locale, so the separator may be
            // a comma.
            val mb = "%.1f".format(row.app.sizeBytes / (1024.0 * 1024.0))
            Text(Strings.size(mb), style = MaterialTheme.typography.bodySmall)
            if (row.app.notes.isNotBlank()) {
                Text(row.app.notes, style = MaterialTheme.typography.bodyMedium)
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Branch order matters. An in-flight download hides every button, even for an
                // updatable row. An updatable row shows the update button even though it is also
                // installed. Only rows that are neither updatable nor installed reach the install
                // branch.
                when {
                    row.app.packageName in model.downloading -> Text("Загрузка…")
                    // Updating and first installs both go through model.install.
                    row.updatable -> Button(onClick = { model.install(row) }) {
                        Text(Strings.updateTo(row.app.versionName))
                    }
                    row.installed -> {
                        OutlinedButton(onClick = { model.open(row) }) { Text("Открыть") }
                        Text(
                            Strings.installed(row.installedVersionName ?: ""),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    else -> Button(onClick = { model.install(row) }) { Text("Установить") }
                }
            }
        }
    }
}

@Composable
private fun Settings(model: StoreViewModel, onBack: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(model.email, style = MaterialTheme.typography.titleMedium)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Обновлять автоматически")
                // Each Switch is controlled by the model. It moves only if the toggle call changes
                // model.autoUpdate or model.wifiOnly and that change triggers recomposition.
                Switch(checked = model.autoUpdate, onCheckedChange = { model.toggleAutoUpdate(it) })
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Только по Wi-Fi")
                Switch(checked = model.wifiOnly, onCheckedChange = { model.toggleWifiOnly(it) })
            }
            // After starting the check, onBack clears the settings flag so the catalogue is shown
            // again.
            Button(onClick = { model.checkNow(); onBack() }) { Text("Проверить обновления") }
            // Clearing the flag after sign-out means the next sign-in opens on the catalogue
            // rather than on settings.
            OutlinedButton(onClick = { model.signOut(); onBack() }) { Text("Выйти") }
        }
    }
}
