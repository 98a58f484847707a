package com.welbemex.domain

import com.welbemex.data.api.TnlApiClient
import com.welbemex.data.storage.CredentialStore
import com.welbemex.data.storage.SavedCredentials
import com.welbemex.data.storage.Session
import com.welbemex.data.storage.SessionStore
import com.welbemex.domain.account.AccountRepository
import com.welbemex.domain.auth.AuthRepository
import com.welbemex.domain.logs.LogRepository
import com.welbemex.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AuthAndAccountRepositoryTest {
    private val sessions = SessionStore()
    private var saved: SavedCredentials? = null
    private val credentials = object : CredentialStore {
        override suspend fun load() = saved
        override suspend fun save(username: String, password: String) { saved = SavedCredentials(username, password) }
        override suspend fun clear() { saved = null }
    }
    private val client = TnlApiClient(version = "0.8.5", backendUrls = listOf("https://backend-one.example", "https://backend-two.example"))
    private val auth = AuthRepository("https://backend-one.example", sessions, credentials, client, LogRepository())
    private val account = AccountRepository(sessions, client)

    private fun login(username: String, password: String) = runBlocking { auth.login(username, password) }.exceptionOrNull()?.message
    private fun accountError() = runBlocking { account.load() }.exceptionOrNull()?.message

    @Test
    fun loginFailuresSaveNothing() {
        assertEquals("Username is required.", login(" ", "x"))
        assertEquals("Unable to reach the TNL service.", login("alice", "wonderland"))
        StubBackend().start().use {
            assertEquals("Login failed: unauthorized.", login("alice", "wrong"))
            assertNull(sessions.session.value)
            assertNull(saved)
            assertNull(login("alice", "wonderland"))
            assertEquals("bearer", sessions.session.value?.tokenType)
            assertEquals(SavedCredentials("alice", "wonderland"), saved)
        }
    }

    @Test
    fun accountFailuresCarryTheServersMessageOrTheStatus() {
        assertEquals("Sign in to view subscription status.", accountError())
        sessions.save(Session("expired", "bearer", "https://backend-one.example"))
        assertEquals("Unable to reach the TNL service.", accountError())
        StubBackend().start().use {
            assertEquals("Not signed in.", accountError())
        }
    }
}
