/*
 * Draws the library: a title bar with refresh and server buttons, a search field, then either the
 * current folder or the search results, and a mini player once something is loaded or has failed.
 * It collects three flows only while the lifecycle is at least started: the view model's UI state,
 * the playback state and the stored server address. Taps reach the view model and the playback
 * repository through small action objects, and the server dialog saves through a coroutine tied to
 * this screen.
 */
package com.syrozo.audiobible.ui.library

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syrozo.audiobible.R
import com.syrozo.audiobible.data.SettingsRepository
import com.syrozo.audiobible.playback.PlaybackRepository
import com.syrozo.audiobible.playback.PlaybackState
import kotlinx.coroutines.launch

@Composable
fun LibraryScreen(
    viewModel: LibraryViewModel,
    settingsRepository: SettingsRepository,
    playbackRepository: PlaybackRepository,
    onOpenPlayer: () -> Unit,
) {
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val playback by playbackRepository.state.collectAsStateWithLifecycle()
    // Starts as an empty string until the settings flow first emits, so a dialog opened before
    // then shows an empty field.
    val serverUrl by settingsRepository.baseUrl.collectAsStateWithLifecycle(initialValue = "")
    var editingServer by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Back moves up one folder only while canGoUp is set. Otherwise the press falls through to the
    // default handling.
    BackHandler(enabled = ui.canGoUp) { viewModel.goUp() }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = RefreshLibraryAction(viewModel)) { Text("刷新") }
            TextButton(onClick = { editingServer = true }) { Text("服务器") }
        }
        OutlinedTextField(
            value = ui.query,
            onValueChange = UpdateQueryAction(viewModel),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            placeholder = { Text("搜索") },
            trailingIcon = {
                if (ui.query.isNotEmpty()) TextButton(onClick = viewModel::clearSearch) { Text("清除") }
            },
            singleLine = true,
        )
        Box(Modifier.weight(1f)) {
            if (ui.inSearchMode) SearchResults(ui, viewModel) else Catalog(ui, viewModel)
        }
        // Shown once a track is loaded, and also when playback failed without one, so the error
        // stays visible.
        if (playback.currentTrackId != null || playback.error != null) {
            MiniPlayer(playback, TogglePlayAction(playbackRepository), onOpenPlayer)
        }
    }
    if (editingServer) {
        // The scope is remembered with this screen, so a save still running when the screen leaves
        // composition is cancelled.
        ServerDialog(serverUrl, onDismiss = { editingServer = false }) { url ->
            scope.launch { setServerUrl(settingsRepository, url, viewModel) }
        }
    }
}

@Composable
private fun Catalog(ui: LibraryUiState, viewModel: LibraryViewModel) {
    Column {
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = NavigateToRootAction(viewModel)) { Text("根目录") }
            ui.breadcrumbs.forEachIndexed { index, crumb ->
                Text("/")
                // Tapping the crumb of the folder being shown reloads it, and any earlier crumb
                // navigates to its index. With Exodus / Songs shown, tapping Exodus goes back to
                // that folder.
                val onClick = if (index == ui.breadcrumbs.lastIndex) {
                    RefreshLibraryFromBreadcrumbAction(viewModel)
                } else {
                    { NavigateToBreadcrumbAction(viewModel)(index) }
                }
                TextButton(onClick = onClick) { Text(crumb.name) }
            }
        }
        if (ui.isRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        // partition keeps the server's order within each group. Only the files are handed to
        // playback, so a tap queues that folder's files and none of its subfolders.
        val (folders, files) = ui.items.partition { it.isFolder }
        when {
            ui.isLoading -> CircularProgressIndicator(Modifier.padding(16.dp))
            ui.error != null -> Message(ui.error, "重试", RefreshLibraryAction(viewModel))
            ui.items.isEmpty() -> Message("此目录为空")
            else -> LazyColumn {
                // Folder rows carry a trailing '/', which sets them apart from a file of the same
                // name.
                items(folders, contentType = LibraryFolderItemKey) { folder ->
                    ListRow(folder.displayName + "/", FolderClickAction(OpenFolderAction(viewModel), folder))
                }
                items(files, contentType = LibraryFileItemKey) { file ->
                    ListRow(file.displayName, PlayFileAction(viewModel::playFile, file, files))
                }
            }
        }
    }
}

/**
 * Same order as in Catalog: searching, then an error, then no results. A search error shows only
 * the message, with no retry button.
 */
@Composable
private fun SearchResults(ui: LibraryUiState, viewModel: LibraryViewModel) {
    when {
        ui.isSearching -> CircularProgressIndicator(Modifier.padding(16.dp))
        ui.searchError != null -> Message(ui.searchError)
        ui.searchResults.isEmpty() -> Message("没有找到结果")
        else -> LazyColumn {
            items(ui.searchResults, contentType = LibrarySearchItemKey) { item ->
                ListRow(
                    item.displayName,
                    SearchItemClickAction(viewModel::playSearchItem, item, ui),
                    item.parentPath,
                )
            }
        }
    }
}

/**
 * The whole row is clickable. The divider sits outside the column, so every row, the last one
 * included, gets a line below it.
 */
@Composable
private fun ListRow(title: String, onClick: () -> Unit, subtitle: String = "") {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 12.dp)) {
        Text(title)
        if (subtitle.isNotEmpty()) Text(subtitle, style = MaterialTheme.typography.bodySmall)
    }
    HorizontalDivider()
}

/**
 * The button appears only when an action label is given, and onAction does nothing by default.
 */
@Composable
private fun Message(text: String, action: String? = null, onAction: () -> Unit = {}) {
    Column(Modifier.padding(16.dp)) {
        Text(text)
        if (action != null) Button(onClick = onAction) { Text(action) }
    }
}

/**
 * Tapping the row outside the button opens the player. The button only toggles play, and its label
 * follows isPlaying.
 */
@Composable
private fun MiniPlayer(playback: PlaybackState, onToggle: () -> Unit, onOpenPlayer: () -> Unit) {
    Surface(tonalElevation = 3.dp) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onOpenPlayer).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(playback.title)
                playback.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            Button(onClick = onToggle) { Text(if (playback.isPlaying) "暂停" else "播放") }
        }
    }
}

@Composable
private fun ServerDialog(serverUrl: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // remember has no key, so the field is seeded from serverUrl when the dialog enters
    // composition. Later changes to the stored address do not overwrite what the user is typing.
    var text by remember { mutableStateOf(serverUrl) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("服务器地址") },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                onSave(text)
                onDismiss()
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
