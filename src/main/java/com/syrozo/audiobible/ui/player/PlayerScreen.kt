/*
 * Draws the full player from the playback repository's state and the view model's lyrics flows:
 * title, folder and queue position, a seek slider, transport and speed buttons, an error with
 * retry, and a lyric list that highlights the line being heard and scrolls to it. Every control
 * calls straight into the playback repository. The screen itself keeps only the drag value and the
 * lyric list's scroll state.
 */
package com.syrozo.audiobible.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syrozo.audiobible.playback.PlaybackRepository

/**
 * The speed buttons from left to right. The one equal to state.speed is shown bold.
 */
private val speeds = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)

// Narrow buttons, so that five fit in a row on a small phone.
private val compact = PaddingValues(horizontal = 4.dp)

@Composable
fun PlayerScreen(
    viewModel: PlayerViewModel,
    playbackRepository: PlaybackRepository,
    onBack: () -> Unit,
) {
    val state by playbackRepository.state.collectAsStateWithLifecycle()
    val lyrics by viewModel.lyrics.collectAsStateWithLifecycle()
    val lyricsLoading by viewModel.lyricsLoading.collectAsStateWithLifecycle()
    val lyricsError by viewModel.lyricsError.collectAsStateWithLifecycle()
    // The slider follows the position except while it is being dragged.
    var dragging by remember { mutableStateOf<Float?>(null) }
    // Lyrics arrive sorted by time, so the last line at or before the position is the one being
    // heard. With lines at 0, 20000 and 110000 ms and a position of 30000, it is index 1. Before
    // the first line it is -1.
    val currentLine = lyrics.indexOfLast { it.timeMs <= state.positionMs }
    val listState = rememberLazyListState()
    // Keyed on the line index, so the list scrolls once per line change and not on every position
    // update. An index of -1 leaves the list where it is.
    LaunchedEffect(currentLine) {
        if (currentLine >= 0) listState.animateScrollToItem(currentLine)
    }
    // Catches the system back press so it acts like the 返回 button.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        TextButton(onClick = onBack) { Text("返回") }
        Text(state.title, style = MaterialTheme.typography.titleLarge)
        Text("${state.folderName}  ${state.currentIndex}/${state.queueSize}")
        Slider(
            value = dragging ?: state.positionMs.toFloat(),
            onValueChange = { dragging = it },
            onValueChangeFinished = {
                dragging?.let { playbackRepository.seekTo(it.toLong()) }
                dragging = null
            },
            valueRange = 0f..state.durationMs.coerceAtLeast(1L).toFloat(),
        )
        Text("${formatTime(state.positionMs)} / ${formatTime(state.durationMs)}")
        Row {
            TextButton(onClick = playbackRepository::previous, contentPadding = compact) { Text("上一首") }
            // Fixed 15-second steps back and forward, with no clamping done here.
            TextButton(onClick = { playbackRepository.seekBy(-15_000) }, contentPadding = compact) { Text("-15秒") }
            Button(onClick = playbackRepository::togglePlay, contentPadding = compact) { Text(if (state.isPlaying) "暂停" else "播放") }
            TextButton(onClick = { playbackRepository.seekBy(15_000) }, contentPadding = compact) { Text("+15秒") }
            TextButton(onClick = playbackRepository::next, contentPadding = compact) { Text("下一首") }
        }
        Row {
            speeds.forEach { speed ->
                TextButton(onClick = { playbackRepository.setSpeed(speed) }, contentPadding = compact) {
                    Text("${speed}x", fontWeight = if (speed == state.speed) FontWeight.Bold else null)
                }
            }
        }
        state.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
            Button(onClick = playbackRepository::retry) { Text("重试播放") }
        }
        Box(Modifier.weight(1f)) {
            // Loading wins over an error, and an error wins over the empty case.
            when {
                lyricsLoading -> CircularProgressIndicator()
                lyricsError != null -> Column {
                    Text(lyricsError.orEmpty())
                    Button(onClick = viewModel::retryLyrics) { Text("重试") }
                }
                lyrics.isEmpty() -> Text("暂无歌词")
                else -> LazyColumn(state = listState) {
                    itemsIndexed(lyrics) { index, line ->
                        Text(
                            line.text,
                            Modifier.padding(vertical = 4.dp).semantics { selected = index == currentLine },
                            color = if (index == currentLine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = if (index == currentLine) FontWeight.Bold else null,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Minutes are not wrapped into hours: 630000 ms gives "10:30" and 3725000 ms gives "62:05".
 */
private fun formatTime(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1_000 % 60)
