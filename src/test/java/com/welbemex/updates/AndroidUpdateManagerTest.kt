/*
 * Runs AndroidUpdateManager with fakes for checking, downloading, verifying and installing, each
 * controlled by the test's mutable fields. A check sets state from the offered ClientUpdateInfo
 * and works with ClientUpdateGate, which can require an update and start checks itself. updateNow
 * then downloads and verifies the APK, and either opens settings or prepares and launches the
 * installer. Tests read manager.state and the events log; tearDown cancels the scope and removes
 * the temp directory.
 */
package com.welbemex.updates

import com.welbemex.data.updates.ClientUpdateInfo
import com.welbemex.data.updates.UpdateChecker
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AndroidUpdateManagerTest {
    private val directory = Files.createTempDirectory("updates").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Offered as newer than the installed 0.8.5; tests change it through copy.
     */
    private var offered = ClientUpdateInfo("android", latestVersion = "0.9.0", updateAvailable = true, downloadUrl = "https://backend-one.example/a.apk", sha256 = "ab")
    private var verifies = true
    private var installAllowed = false
    /**
     * When this is set, the checker suspends on it, which keeps a check in progress so the gate
     * test can cancel it midway.
     */
    private var checkHeld: CompletableDeferred<Unit>? = null
    /**
     * An ordered log of the fakes' side effects, used to check which steps ran and in what order.
     */
    private val events = mutableListOf<String>()
    private val gate = ClientUpdateGate()

    private val manager = AndroidUpdateManager(
        currentVersion = "0.8.5",
        updatesDirectory = directory,
        checker = object : UpdateChecker {
            override suspend fun checkForUpdates(currentVersion: String, channel: String) = offered.also { checkHeld?.await() }
        },
        downloader = object : ApkDownloadSource {
            override suspend fun download(url: String, destination: File, expectedSizeBytes: Long?, onProgress: (Int) -> Unit): File {
                events += "download"
                // Writes a tiny file instead of fetching anything; the verifier then decides
                // whether the file is kept.
                return destination.apply { writeText("apk") }
            }
            override fun cleanupOldDownloads(directory: File, keep: File?) = Unit
        },
        verifier = object : ApkVerifier {
            // check throws an IllegalStateException with this message whenever verifies is false.
            override suspend fun verify(apk: File, info: ClientUpdateInfo) = check(verifies) { "The downloaded APK failed its SHA-256 check." }
        },
        installer = object : ApkInstaller {
            override fun canRequestPackageInstalls() = installAllowed
            override fun openUnknownAppsSettings() { events += "settings" }
            override fun launchInstaller(apk: File) { events += "install ${apk.name}" }
        },
        preparer = { events += "prepare" },
        gate = gate,
        channelProvider = { "stable" },
        startupCheckProvider = { true },
        scope = scope,
    )

    @After
    fun tearDown() {
        scope.cancel()
        directory.deleteRecursively()
    }

    /**
     * Swallows failures so the test can read the outcome from state.
     */
    private fun check() = runBlocking { runCatching { manager.checkForUpdates() } }

    @Test
    fun checksTellOptionalMandatoryAndFailedApart() {
        check()
        assertTrue(manager.state.value is UpdateState.OptionalUpdateAvailable)

        offered = offered.copy(mandatory = true)
        check()
        assertTrue(manager.state.value is UpdateState.MandatoryUpdateRequired)
        // A mandatory offer also raises the gate's flag.
        assertTrue(gate.mandatoryUpdateRequired.value)

        offered = offered.copy(mandatory = false, latestVersion = "0.8.5")
        // Clears the gate so the next state reflects only the check.
        gate.applyMetadata(false)
        check()
        assertEquals(UpdateState.Failed("The available APK is not newer than the installed app."), manager.state.value)

        // While the gate requires an update, a failed check still shows the mandatory screen.
        gate.requireUpdate()
        check()
        assertTrue(manager.state.value is UpdateState.MandatoryUpdateRequired)

        offered = offered.copy(updateAvailable = false)
        gate.applyMetadata(false)
        check()
        assertEquals(UpdateState.NoUpdate("0.8.5"), manager.state.value)
    }

    @Test
    fun updateNowAsksForThePermissionThenPreparesAndInstalls() = runBlocking {
        manager.checkForUpdates()
        // Without install permission, the manager downloads the APK and then opens settings,
        // ending in ReadyToInstall with the permission flag set.
        manager.updateNow()
        val ready = manager.state.value as UpdateState.ReadyToInstall
        assertTrue(ready.requiresUnknownAppsPermission)
        assertEquals(listOf("download", "settings"), events)

        installAllowed = true
        // The second call reuses the downloaded file, so no new download event appears. prepare
        // runs before the installer receives tnl-update-0.9.0.apk.
        manager.updateNow()
        assertTrue(manager.state.value is UpdateState.LaunchingInstaller)
        assertEquals(listOf("download", "settings", "prepare", "install tnl-update-0.9.0.apk"), events)
    }

    @Test
    fun aDownloadThatFailsVerificationIsDeletedAndReported() = runBlocking {
        verifies = false
        manager.checkForUpdates()
        // updateNow may throw after recording Failed, so runCatching lets the test go on to the
        // state check.
        runCatching { manager.updateNow() }
        assertEquals("The downloaded APK failed its SHA-256 check.", (manager.state.value as UpdateState.Failed).message)
        // The rejected APK has been deleted from the updates directory.
        assertFalse(File(directory, "tnl-update-0.9.0.apk").exists())
    }

    @Test
    fun aGateCheckCancelledByTheGateLeavesNoMandatoryState() = runBlocking {
        checkHeld = CompletableDeferred()
        // Requiring an update makes the manager start a check on its own scope, and the held
        // checker keeps that check in Checking.
        gate.requireUpdate()
        withTimeout(5_000) { manager.state.first { it is UpdateState.Checking } }
        // The gate drops the requirement while its check is still running, which cancels it.
        gate.applyMetadata(false)
        // Waits for the cancelled check to leave Checking; the delay then gives any late result
        // time to land before the final assertion.
        withTimeout(5_000) { manager.state.first { it !is UpdateState.Checking } }
        delay(300)
        assertFalse(manager.state.value is UpdateState.MandatoryUpdateRequired)
    }
}
