/*
 * Tests CatalogRepository against a catalog server process started over a library folder written
 * for each test, with SettingsRepository holding the base URL the repository's requests go to. The
 * first test walks from the root into a folder, reads lyrics, stops the server, and then points
 * settings at a second server. The second test checks ApiClient.normalizeServerUrl on its own.
 */
package com.syrozo.audiobible.data

import com.syrozo.audiobible.BuildConfig
import com.syrozo.audiobible.CatalogServerProcess
import com.syrozo.audiobible.writeLibrary
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun listsFoldersAndRemembersFilesWithoutLyrics() = runBlocking {
        // Under Robolectric, RuntimeEnvironment.getApplication() supplies the Android application
        // that SettingsRepository needs.
        val settings = SettingsRepository(RuntimeEnvironment.getApplication())
        val repository = CatalogRepository(settings, ApiClient())
        val server = CatalogServerProcess(writeLibrary(tmp.newFolder()))
        settings.setBaseUrl(server.url)
        val root = repository.children(null)
        assertEquals(listOf("Exodus", "Genesis"), root.children.map { it.displayName })
        // Index 1 is Genesis because the root lists its folders in name order, as the assertion
        // above checks.
        val genesis = repository.children(root.children[1].id)
        // The breadcrumbs start below the root, so a first-level folder yields only its own name.
        assertEquals(listOf("Genesis"), genesis.breadcrumbs.map { it.name })
        val (creation, eden) = genesis.children
        assertEquals(listOf(true, false, "FILE"), listOf(creation.hasLyrics, eden.hasLyrics, eden.type))
        // The !! makes the test fail with an exception if a file that has lyrics gets null.
        assert(repository.lyrics(creation.id)!!.contains("[00:20.00]Let there be light"))
        assertNull(repository.lyrics(eden.id))
        server.close()
        // Neither answer asks the stopped server again.
        assertNull(repository.lyrics(eden.id))
        assert(repository.lyrics(creation.id)!!.isNotEmpty())
        // Another server's answers for the same ids are its own.
        val other = writeLibrary(tmp.newFolder()).also { File(it, "Genesis/02 Eden.lrc").writeText("[00:00.00]The garden") }
        CatalogServerProcess(other).use {
            settings.setBaseUrl(it.url)
            // Browsing the same route first lets the new server see Genesis and its files before
            // it is asked about eden.id, which the test assumes names the same file there.
            repository.children(repository.children(null).children[1].id)
            assertEquals("[00:00.00]The garden", repository.lyrics(eden.id))
        }
    }

    @Test fun normalizesServerAddresses() {
        assertEquals("http://localhost:8080/", ApiClient.normalizeServerUrl(" localhost:8080// "))
        assertEquals("https://host/api/", ApiClient.normalizeServerUrl("https://host/api"))
        // A blank address falls back to the build's default server URL.
        assertEquals(BuildConfig.DEFAULT_SERVER_URL, ApiClient.normalizeServerUrl("  "))
    }
}
