/*
 * Carries an Android in-app update from check through download, verification and installer launch,
 * and publishes each step as an UpdateState on a StateFlow. checkForUpdates and updateNow run one
 * at a time under a shared mutex, and both use performCheck or restoreReadyDownload to reuse an
 * APK that was downloaded earlier and still verifies. A collector on the gate's
 * mandatoryUpdateRequired flow starts a new check whenever an update becomes required. A failure
 * while the gate requires an update leaves the state at MandatoryUpdateRequired, built from the
 * gate's stored metadata or from a minimal record, so the app stays blocked.
 */
package com.welbemex.updates

import com.welbemex.data.updates.ClientUpdateInfo
import com.welbemex.data.updates.UpdateChecker
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AndroidUpdateManager(
    private val currentVersion: String,
    private val updatesDirectory: File,
    private val checker: UpdateChecker,
    private val downloader: ApkDownloadSource,
    private val verifier: ApkVerifier,
    private val installer: ApkInstaller,
    private val preparer: AppUpdatePreparer,
    private val gate: UpdateGate,
    private val channelProvider: suspend () -> String,
    private val startupCheckProvider: suspend () -> Boolean,
    scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * Mutex is not reentrant, so code that holds it must not call checkForUpdates or updateNow.
     */
    private val operationMutex = Mutex()

    init {
        // Whenever the gate starts requiring an update, check again; fall back to a local record if that fails.
        scope.launch {
            // collectLatest cancels a running check when a new value arrives; a state that is
            // already MandatoryUpdateRequired is not checked again.
            gate.mandatoryUpdateRequired.collectLatest { required ->
                if (!required || _state.value is UpdateState.MandatoryUpdateRequired) return@collectLatest
                // checkForUpdates rethrows its failure. Catching it here keeps this collector
                // running for later gate emissions; a check cancelled by a newer emission is no
                // failure and writes nothing.
                runCatching { checkForUpdates() }.onFailure {
                    if (it is CancellationException) throw it
                    _state.value = UpdateState.MandatoryUpdateRequired(requiredFallbackInfo())
                }
            }
        }
    }

    suspend fun checkOnStartup() {
        // With startup checks turned off, the state is left unchanged.
        if (!startupCheckProvider()) return
        checkForUpdates()
    }

    /**
     * Sets Checking first. A failure becomes Failed with its message, or MandatoryUpdateRequired
     * while the gate requires an update, and getOrThrow then rethrows it to the caller.
     */
    suspend fun checkForUpdates() = operationMutex.withLock {
        _state.value = UpdateState.Checking
        runCatching { performCheck() }.onFailure { error ->
            if (!gate.mandatoryUpdateRequired.value) {
                _state.value = UpdateState.Failed(error.message ?: "Update check failed.")
            } else {
                _state.value = UpdateState.MandatoryUpdateRequired(requiredFallbackInfo())
            }
        }.getOrThrow()
    }

    private suspend fun performCheck() {
        val checked = checker.checkForUpdates(currentVersion, channelProvider())
        // The gate can force an update the server did not mark mandatory. For example, with
        // updateAvailable=false, mandatory=false and the gate at true, both mandatory and
        // available become true.
        val mandatory = checked.mandatory || gate.mandatoryUpdateRequired.value
        val available = checked.updateAvailable || mandatory
        if (!available) {
            gate.applyMetadata(false)
            _state.value = UpdateState.NoUpdate(currentVersion)
            return
        }
        // A blank latest_version is accepted only for a mandatory update, which then uses the
        // installed version. The newer-than check below then runs only if the server itself
        // reported an update.
        val latest = checked.latestVersion?.takeIf(String::isNotBlank)
            ?: if (mandatory) currentVersion else error("Update metadata is missing latest_version.")
        // A comparison result of zero or below means the offered version is not newer, for example
        // "1.2.0" against an installed "1.2.0".
        if (checked.updateAvailable && VersionComparator.compare(latest, currentVersion) <= 0) {
            error("The available APK is not newer than the installed app.")
        }
        val info = checked.copy(
            currentVersion = currentVersion,
            mandatory = mandatory,
        )
        // The gate receives the resolved mandatory flag before any state is published.
        gate.applyMetadata(mandatory)
        // If a download for this version still verifies, the state goes straight to
        // ReadyToInstall.
        restoreReadyDownload(info)?.let { ready ->
            _state.value = ready
            return
        }
        _state.value = if (mandatory) UpdateState.MandatoryUpdateRequired(info)
        else UpdateState.OptionalUpdateAvailable(info)
    }

    suspend fun updateNow() = operationMutex.withLock {
        val current = _state.value
        // Re-entering from ReadyToInstall only relaunches the installer, for example after the
        // user granted the install permission.
        if (current is UpdateState.ReadyToInstall) {
            launchReadyInstaller(current)
            return@withLock
        }
        val info = current.updateInfoOrNull() ?: error("No app update is available.")
        runCatching {
            val url = info.downloadUrl?.takeIf(String::isNotBlank)
                ?: error("Update metadata is missing download_url.")
            updatesDirectory.mkdirs()
            val destination = destinationFor(info)
            restoreReadyDownload(info)?.let { ready ->
                _state.value = ready
                launchReadyInstaller(ready)
                return@runCatching
            }
            downloader.cleanupOldDownloads(updatesDirectory, destination)
            _state.value = UpdateState.Downloading(info, 0)
            // Progress is written only while the state is still Downloading, so a late callback
            // cannot overwrite a later state.
            val downloaded = downloader.download(url, destination, info.fileSizeBytes) { percent ->
                _state.update { state -> if (state is UpdateState.Downloading) state.copy(progressPercent = percent) else state }
            }
            _state.value = UpdateState.Verifying(info)
            // A file that fails verification is deleted so it is not reused later, and the error
            // then reaches the outer onFailure.
            runCatching { verifier.verify(downloaded, info) }
                .onFailure { error ->
                    downloaded.delete()
                    throw error
                }
            val ready = UpdateState.ReadyToInstall(
                info,
                downloaded,
                requiresUnknownAppsPermission = !installer.canRequestPackageInstalls(),
            )
            _state.value = ready
            launchReadyInstaller(ready)
        }.onFailure { error ->
            _state.value = UpdateState.Failed(error.message ?: "App update failed.", info)
        }.getOrThrow()
    }

    fun dismissOptionalUpdate() {
        // Only optional offers, and failures while no update is required, can be dismissed.
        if (_state.value is UpdateState.OptionalUpdateAvailable ||
            (_state.value is UpdateState.Failed && !gate.mandatoryUpdateRequired.value)
        ) _state.value = UpdateState.Idle
    }

    fun onAppResumed() {
        val current = _state.value
        // Returning from the installer with the APK still on disk, for example after the user
        // cancelled, restores ReadyToInstall so updateNow can relaunch it.
        if (current is UpdateState.LaunchingInstaller && current.apk.isFile) {
            _state.value = UpdateState.ReadyToInstall(
                current.info,
                current.apk,
                requiresUnknownAppsPermission = !installer.canRequestPackageInstalls(),
            )
        }
    }

    private suspend fun launchReadyInstaller(ready: UpdateState.ReadyToInstall) {
        // Without install permission, the state records the requirement and the user is sent to
        // settings instead of the installer.
        if (!installer.canRequestPackageInstalls()) {
            _state.value = ready.copy(requiresUnknownAppsPermission = true)
            installer.openUnknownAppsSettings()
            return
        }
        _state.value = UpdateState.LaunchingInstaller(ready.info, ready.apk)
        // The preparation step runs on the IO dispatcher before the installer is launched.
        withContext(Dispatchers.IO) { preparer.prepareForAppUpdate() }
        installer.launchInstaller(ready.apk)
    }

    // Reuses an already downloaded APK if it still verifies; otherwise deletes it.
    private suspend fun restoreReadyDownload(info: ClientUpdateInfo): UpdateState.ReadyToInstall? {
        val destination = destinationFor(info)
        // A missing or empty file returns null without calling the verifier.
        if (!destination.isFile || destination.length() == 0L) return null
        return runCatching {
            verifier.verify(destination, info)
            UpdateState.ReadyToInstall(
                info = info,
                apk = destination,
                requiresUnknownAppsPermission = !installer.canRequestPackageInstalls(),
            )
        }.getOrElse {
            // Any verification failure deletes the file so the next download starts fresh.
            destination.delete()
            null
        }
    }

    private fun destinationFor(info: ClientUpdateInfo): File {
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, and
        // the result is cut to 48 characters. For example, "1.4 beta" becomes
        // tnl-update-1.4_beta.apk, and a null or empty version becomes tnl-update-latest.apk.
        val safeVersion = info.latestVersion.orEmpty()
            .replace(Regex("[^0-9A-Za-z._-]"), "_")
            .take(48)
            .ifBlank { "latest" }
        return File(updatesDirectory, "tnl-update-$safeVersion.apk")
    }

    private suspend fun requiredFallbackInfo(): ClientUpdateInfo {
        // The gate's stored metadata is preferred and forced to available and mandatory. Without
        // it, only the platform, channel and current version are set here.
        val metadata = gate.mandatoryUpdateMetadata.value
        if (metadata != null) return metadata.copy(
            currentVersion = currentVersion,
            updateAvailable = true,
            mandatory = true,
        )
        return ClientUpdateInfo(
            "android",
            channelProvider(),
            currentVersion,
            updateAvailable = true,
            mandatory = true,
        )
    }
}
