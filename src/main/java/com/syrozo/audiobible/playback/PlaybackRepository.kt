/*
 * Connects to a media session service through a MediaController that starts building as soon as
 * the repository is created, and publishes a snapshot of playback as a StateFlow. The connection
 * callback, the player listener and a 400 ms polling loop all feed into refresh, which copies the
 * controller's fields into the state. Commands run on a main-thread scope and do nothing while no
 * controller is connected. The exception is playQueue, which waits up to five seconds for the
 * connection. The metadata that playQueue writes into each item is what refresh reads back.
 */
package com.syrozo.audiobible.playback

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.syrozo.audiobible.data.CatalogRepository
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PlaybackRepository(
    context: Context,
    private val catalogRepository: CatalogRepository,
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failing command from cancelling the polling loop, and Main.immediate
     * keeps every controller call on the main thread the controller was built on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    /**
     * Stays null until the connection future completes, and is then set by either the future's
     * listener or awaitController.
     */
    private var controller: MediaController? = null
    private val controllerFuture: ListenableFuture<MediaController> =
        MediaController.Builder(
            appContext,
            SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java)),
        ).buildAsync().also { future ->
            future.addListener(
                {
                    // get() throws if the connection failed, so the failure branch marks the state
                    // not ready and stores an error message instead of a controller.
                    runCatching {
                        val connected = future.get()
                        controller = connected
                        connected.addListener(playerListener)
                        _state.update { current -> current.copy(isReady = true) }
                        refresh()
                    }
                        .onFailure {
                            _state.update { current ->
                                current.copy(isReady = false, error = "\u65e0\u6cd5\u8fde\u63a5\u64ad\u653e\u670d\u52a1")
                            }
                        }
                },
                ContextCompat.getMainExecutor(appContext),
            )
        }

    /**
     * Item transitions clear any earlier error because a new item has started. On a player error,
     * the track fields are kept but the playing and buffering flags drop, and a null or blank
     * message becomes an empty string.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) = refresh()
        override fun onPlaybackStateChanged(playbackState: Int) = refresh()
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            _state.update { it.copy(error = null) }
            refresh()
        }

        override fun onPlayerError(error: PlaybackException) {
            _state.update {
                it.copy(
                    isPlaying = false,
                    isBuffering = false,
                    error = error.message?.takeIf { message -> message.isNotBlank() }.orEmpty(),
                )
            }
        }
    }

    init {
        // Poll the player so the position keeps updating while playing.
        scope.launch {
            // refresh returns at once until a controller exists, so polling is harmless before
            // connection.
            while (isActive) {
                refresh()
                delay(400)
            }
        }
    }

    suspend fun playQueue(
        tracks: List<PlaybackTrack>,
        startIndex: Int,
        folderLabel: String,
    ) {
        // An empty list returns without touching the player or the state.
        if (tracks.isEmpty()) return
        val baseUrl = catalogRepository.baseUrl()
        // A timeout and a failed connection both yield null here, and both end with the same error
        // message and no queue change.
        val c = withTimeoutOrNull(5_000) { awaitController() } ?: run {
            _state.update { it.copy(error = "\u64ad\u653e\u5668\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5") }
            return
        }
        withContext(Dispatchers.Main.immediate) {
            // The mediaId carries the numeric track id as text, and refresh parses it back with
            // toLongOrNull.
            val items = tracks.map { track ->
                val uri = resolveUrl(baseUrl, track.audioUrl)
                MediaItem.Builder()
                    .setMediaId(track.id.toString())
                    .setUri(uri)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(track.title)
                            .setArtist(folderLabel)
                            .setAlbumTitle("")
                            .setExtras(
                                Bundle().apply {
                                    putBoolean(KEY_HAS_LYRICS, track.hasLyrics)
                                    putString(KEY_FOLDER, folderLabel)
                                },
                            )
                            .build(),
                    )
                    .build()
            }
            // Clamps the start index into the list. With 3 items, 7 becomes 2 and -1 becomes 0.
            // The empty check above guarantees lastIndex is at least 0, so the range is valid.
            c.setMediaItems(items, startIndex.coerceIn(0, items.lastIndex), 0L)
            // Repeat-all makes the queue wrap from the last item back to the first.
            c.repeatMode = Player.REPEAT_MODE_ALL
            c.prepare()
            c.play()
            _state.update { it.copy(error = null) }
        }
    }

    fun togglePlay() {
        scope.launch {
            val c = controller ?: return@launch
            if (c.isPlaying) c.pause() else {
                // Once the player has ended, play alone would not restart it, so the position is
                // rewound first.
                if (c.playbackState == Player.STATE_ENDED) c.seekTo(0L)
                c.play()
            }
        }
    }

    fun seekTo(positionMs: Long) {
        scope.launch {
            controller?.seekTo(positionMs.coerceAtLeast(0L))
        }
    }

    fun seekBy(deltaMs: Long) {
        scope.launch {
            val c = controller ?: return@launch
            // With position 2000 and delta -5000, the sum -3000 clamps to 0. When the duration is
            // unknown (not positive), the upper clamp is skipped.
            val target = (c.currentPosition + deltaMs).coerceAtLeast(0)
            c.seekTo(if (c.duration > 0) target.coerceAtMost(c.duration) else target)
        }
    }

    fun next() {
        scope.launch {
            val c = controller ?: return@launch
            // At the last item, playback jumps back to the first item instead of stopping.
            if (c.hasNextMediaItem()) c.seekToNextMediaItem()
            else c.seekToDefaultPosition(0)
            c.play()
        }
    }

    fun previous() {
        scope.launch {
            val c = controller ?: return@launch
            // After more than three seconds, the current track restarts. Otherwise playback moves
            // back one item, and from the first item it wraps to the last.
            if (c.currentPosition > 3_000) c.seekTo(0L)
            else if (c.hasPreviousMediaItem()) c.seekToPreviousMediaItem()
            else c.seekToDefaultPosition(c.mediaItemCount - 1)
            c.play()
        }
    }

    fun setSpeed(speed: Float) {
        scope.launch {
            // Limits speed to 0.5–2x, so a request for 3f becomes 2f.
            controller?.setPlaybackSpeed(speed.coerceIn(0.5f, 2f))
        }
    }

    fun retry() {
        scope.launch {
            _state.update { it.copy(error = null) }
            // Preparing again re-attempts loading the current item after an error.
            controller?.prepare()
        }
    }

    /**
     * With no current item, every track field is reset but speed is left as it was. currentIndex
     * is 1-based, so controller index 0 shows as 1, while an empty queue shows 0 of 0.
     */
    private fun refresh() {
        val c = controller ?: return
        val item = c.currentMediaItem
        if (item == null) {
            _state.update {
                it.copy(
                    isReady = true,
                    currentTrackId = null,
                    title = "",
                    folderName = "",
                    hasLyrics = false,
                    isPlaying = false,
                    isBuffering = false,
                    positionMs = 0L,
                    durationMs = 0L,
                    currentIndex = 0,
                    queueSize = 0,
                )
            }
            return
        }
        val meta = item.mediaMetadata
        // The duration is read once so that the unset and negative checks below test the same
        // value.
        val duration = c.duration
        _state.update {
            it.copy(
                isReady = true,
                currentTrackId = item.mediaId.toLongOrNull(),
                title = meta.title?.toString().orEmpty(),
                folderName = meta.artist?.toString().orEmpty(),
                hasLyrics = meta.extras?.getBoolean(KEY_HAS_LYRICS) ?: false,
                isPlaying = c.isPlaying,
                isBuffering = c.playbackState == Player.STATE_BUFFERING,
                positionMs = c.currentPosition.coerceAtLeast(0L),
                durationMs = if (duration == androidx.media3.common.C.TIME_UNSET || duration < 0) 0L else duration,
                speed = c.playbackParameters.speed,
                currentIndex = c.currentMediaItemIndex + 1,
                queueSize = c.mediaItemCount,
            )
        }
    }

    /**
     * Returns the cached controller if there is one. Otherwise it adds another listener to the
     * same future, which still runs if the future has already completed. The isActive checks stop
     * a wait that playQueue's timeout has already cancelled from being resumed.
     */
    private suspend fun awaitController(): MediaController? {
        controller?.let { return it }
        return suspendCancellableCoroutine { continuation ->
            controllerFuture.addListener(
                {
                    runCatching { controllerFuture.get() }
                        .onSuccess {
                            controller = it
                            if (continuation.isActive) continuation.resume(it)
                        }
                        .onFailure {
                            if (continuation.isActive) continuation.resume(null)
                        }
                },
                ContextCompat.getMainExecutor(appContext),
            )
        }
    }

    private fun resolveUrl(baseUrl: String, path: String): String {
        return when {
            path.startsWith("http://") || path.startsWith("https://") -> path
            else -> baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        }
    }

    /**
     * Keys for the extras Bundle attached to each item's metadata in playQueue.
     */
    companion object {
        private const val KEY_FOLDER = "folder"
        private const val KEY_HAS_LYRICS = "hasLyrics"
    }
}
