/*
 * Support code for the Robolectric tests. It writes a small audio library, runs the catalog server
 * as a separate Java process, wires PlaybackService and MainActivity into one app host, and
 * advances the main looper until a condition holds. A server must be running before AppHost
 * starts, because the tests wait on the root listing right after the host is built.
 */
package com.syrozo.audiobible

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.media3.session.MediaSessionService
import com.syrozo.audiobible.playback.PlaybackService
import java.io.Closeable
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A catalog folder: Genesis (three files, the first with lyrics), Exodus (one file, one subfolder). */
fun writeLibrary(root: File): File {
    listOf("Genesis/01 Creation", "Genesis/02 Eden", "Genesis/03 Flood", "Exodus/01 Moses", "Exodus/Songs/Miriam")
        .forEach { writeMp3(File(root, "$it.mp3")) }
    // The [ti:] line has no time tag and is skipped by LrcParser. The other lines start at 0,
    // 20000 and 110000 ms.
    File(root, "Genesis/01 Creation.lrc").writeText(
        "[ti:Creation]\n[00:00.00]In the beginning\n[00:20.00]Let there be light\n[01:50.00]The seventh day\n"
    )
    return root
}

/**
 * Ten minutes of silent MP3 frames (MPEG-1 Layer III, 32 kbit/s, 32 kHz, mono). Robolectric has no MP3
 * decoder, so the player plays them on its own clock, which the tests advance.
 */
private fun writeMp3(file: File) {
    file.parentFile.mkdirs()
    val frame = ByteArray(144).also { it[0] = -1; it[1] = -5; it[2] = 0x18; it[3] = -64 }
    // 16,667 frames of 144 bytes make about 2.4 MB, which at 32 kbit/s (4,000 bytes a second)
    // lasts 600 seconds.
    file.outputStream().buffered().use { out -> repeat(16_667) { out.write(frame) } }
}

/** stubs/CatalogServer.java serving [folder] on [port], by default a free one. */
class CatalogServerProcess(folder: File, port: Int = 0) : Closeable {
    private val process = ProcessBuilder("java", "stubs/CatalogServer.java", folder.path, "$port")
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    /**
     * Blocks until the server prints its first line, its base URL, so the constructor waits for
     * that line.
     */
    val url: String = process.inputStream.bufferedReader().readLine()

    override fun close() {
        process.destroy()
        // Waiting for the exit frees the port before a restart binds it again.
        process.waitFor()
    }
}

/** The host's part of a start: binds PlaybackService, points the app's setting at [serverUrl], launches MainActivity. */
class AppHost(serverUrl: String) : Closeable {
    val app = RuntimeEnvironment.getApplication() as BibleApplication
    private val service = Robolectric.buildService(PlaybackService::class.java).create()

    /**
     * Runs after app and service exist but before activity, which is declared below. The binding
     * and the address must be in place before MainActivity starts.
     */
    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        runBlocking { app.container.settingsRepository.setBaseUrl(serverUrl) }
    }

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Reading this builds the playback repository if nothing has built it yet.
     */
    val playback get() = app.container.playbackRepository.state.value

    override fun close() {
        activity.pause().stop().destroy()
        service.destroy()
    }
}

/** Runs the main looper until [condition] holds, with short real sleeps for HTTP. */
fun until(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/**
 * With substring false, the whole text must match.
 */
fun ComposeTestRule.shown(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) = until { shown(text, substring) }
