/*
 * Checks ApkDownloader against a MockWebServer. It covers resuming from a .part file with a Range
 * request, restarting when the server sends the full file, and refusing mismatched sizes, ranges,
 * schemes and redirects. Whether the partial file survives each failure is also checked, since
 * that decides whether the next attempt can resume.
 */
package com.welbemex.updates

import com.welbemex.stubs.StubBackend
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ApkDownloaderTest {
    /**
     * 10 000 bytes of a repeating pattern, so a misplaced or duplicated chunk changes the content.
     */
    private val apk = ByteArray(10_000) { (it % 251).toByte() }
    private val server = MockWebServer().apply { start() }
    private val directory = Files.createTempDirectory("apk").toFile()
    private val destination = File(directory, "tnl-update-1.0.apk")
    /**
     * A leftover partial download, which the downloader either resumes from or discards.
     */
    private val partial = File(directory, "tnl-update-1.0.apk.part")
    private val progress = mutableListOf<Int>()

    @After
    fun tearDown() {
        server.shutdown()
        directory.deleteRecursively()
    }

    /**
     * expected is the size from metadata, or null when there is none; progress values are
     * collected in order.
     */
    private fun download(expected: Long?, allowCleartext: Boolean = true, url: String = server.url("/apk").toString()) = runBlocking {
        ApkDownloader(allowCleartext).download(url, destination, expected) { progress += it }
    }

    private fun body(from: Int) = Buffer().write(apk, from, apk.size - from)

    @Test
    fun aPartialFileResumesFromItsLengthOrRestartsOnAFullAnswer() {
        // With 4096 bytes already on disk, the request asks for bytes=4096- and the 206 reply
        // supplies the rest. The first progress value is 4096 of 10 000, reported as 40.
        partial.writeBytes(apk.copyOf(4096))
        server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 4096-9999/10000").setBody(body(4096)))
        assertArrayEquals(apk, download(10_000L).readBytes())
        assertEquals("bytes=4096-", server.takeRequest().getHeader("Range"))
        assertEquals(40, progress.first())
        // After a successful download, the .part file no longer exists.
        assertFalse(partial.exists())

        // A plain 200 with the full body means the range was ignored, so the stale 2000 bytes are
        // discarded and the file is rebuilt from the start.
        partial.writeBytes(ByteArray(2000))
        server.enqueue(MockResponse().setBody(body(0)))
        assertArrayEquals(apk, download(null).readBytes())
    }

    @Test
    fun sizeAndRangeMismatchesDeleteThePartialFileWhileNetworkFailuresKeepIt() {
        partial.writeBytes(apk.copyOf(4096))
        // A Content-Range starting at 0 does not match the 4096 bytes on disk, so the resume is
        // refused and the partial file deleted.
        server.enqueue(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-9999/10000").setBody(body(4096)))
        assertEquals("APK resume response has an invalid byte range.", assertThrows(IllegalStateException::class.java) { download(10_000L) }.message)
        assertFalse(partial.exists())

        server.enqueue(MockResponse().setBody(body(0)))
        // A complete 10 000-byte body is refused when metadata expects 9000.
        assertEquals("APK download size does not match metadata.", assertThrows(IllegalStateException::class.java) { download(9_000L) }.message)

        partial.writeBytes(apk.copyOf(100))
        // With the server gone, the IOException leaves the partial file in place for a later
        // resume.
        server.shutdown()
        assertThrows(java.io.IOException::class.java) { download(10_000L) }
        assertTrue(partial.exists())
        // With cleartext disallowed, an http URL is rejected before any request is made.
        assertEquals("The update download URL must use HTTPS.", assertThrows(IllegalArgumentException::class.java) { download(null, allowCleartext = false) }.message)
    }

    @Test
    fun aRedirectToPlainHttpIsRefused() {
        // An HTTPS server using the stub backend's certificate, whose redirect points at the plain
        // http server.
        val secure = MockWebServer().apply { useHttps(StubBackend.serverSsl().socketFactory, false); start() }
        try {
            secure.enqueue(MockResponse().setResponseCode(302).setHeader("Location", server.url("/apk")))
            server.enqueue(MockResponse().setBody(body(0)))
            val url = "https://backend-two.example:${secure.port}/apk"
            // Following a redirect from https to http is refused, even though the http server has
            // a body queued.
            assertEquals("The update download redirected to an insecure URL.", assertThrows(IllegalStateException::class.java) { download(null, false, url) }.message)
        } finally {
            secure.shutdown()
        }
    }
}
