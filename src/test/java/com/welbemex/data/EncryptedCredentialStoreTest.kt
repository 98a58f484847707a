package com.welbemex.data

import com.welbemex.data.storage.EncryptedCredentialStore
import com.welbemex.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedCredentialStoreTest {
    private val file = File(Files.createTempDirectory("credentials").toFile(), "login.json")
    private val store = EncryptedCredentialStore("test-alias", file).also { AndroidKeyStoreStandIn.install() }

    @Test
    fun credentialsRoundTripEncryptedAndClear() = runBlocking {
        assertNull(store.load())
        store.save(" alice ", "secret pass")
        assertTrue("secret" !in file.readText())
        val loaded = store.load()!!
        assertEquals("alice" to "secret pass", loaded.username to loaded.password)
        store.clear()
        assertNull(store.load())
        assertEquals("Password is required.", assertThrows(IllegalArgumentException::class.java) { runBlocking { store.save("alice", " ") } }.message)
    }

    @Test
    fun aChangedOrForeignFileIsRefused() = runBlocking {
        store.save("alice", "secret")
        val envelope = file.readText()
        file.writeText(envelope.replace(Regex("\"ciphertext\":\"(.)")) { "\"ciphertext\":\"" + if (it.groupValues[1] == "A") "B" else "A" })
        assertEquals("Android Keystore could not decrypt the saved credentials.", assertThrows(IllegalStateException::class.java) { runBlocking { store.load() } }.message)
        file.writeText(envelope.replace("\"version\":1", "\"version\":2"))
        assertEquals("Saved credentials use an unsupported format.", assertThrows(IllegalArgumentException::class.java) { runBlocking { store.load() } }.message)
        file.writeText("not json")
        assertEquals("Saved credentials could not be read.", assertThrows(IllegalStateException::class.java) { runBlocking { store.load() } }.message)
    }
}
