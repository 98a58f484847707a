/*
 * Finds an su binary and runs shell commands through it as root, from coroutines on the IO
 * dispatcher. requestAccess probes once with `id` and caches success in a flag, so later run and
 * start calls skip the probe. run waits for a command and returns its trimmed output, while start
 * hands back the live process for the caller to manage. Each command starts a fresh `su -c`
 * process with stderr merged into stdout.
 */
package com.welbemex.transport.paqet

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RootAccessManager {
    /**
     * Only ever set to true in this class and never cleared; volatile so a success written on one
     * IO thread is seen by later callers on other threads.
     */
    @Volatile
    private var grantedForProcess = false

    fun installationProblem(): String? =
        when {
            findSuExecutable() == null -> "Paqet requires root access (su) on this device."
            else -> null
        }

    fun isGrantedForProcess(): Boolean = grantedForProcess

    suspend fun requestAccess(): Result<Unit> = withContext(Dispatchers.IO) {
        if (grantedForProcess) return@withContext Result.success(Unit)

        // Uses the 30-second timeout rather than the 8-second default for ordinary commands.
        runCommandInternal(
            command = "id",
            timeoutSeconds = ROOT_PROMPT_TIMEOUT_SECONDS,
        ).mapCatching { stdout ->
            check(stdout.contains("uid=0")) {
                "Superuser access was denied. Grant TNL VPN root access to run Paqet."
            }
            grantedForProcess = true
        }
    }

    suspend fun run(
        command: String,
        timeoutSeconds: Long = COMMAND_TIMEOUT_SECONDS,
    ): Result<String> = withContext(Dispatchers.IO) {
        // A failed probe passes through unchanged, so the command never runs.
        requestAccess().mapCatching {
            runCommandInternal(command = command, timeoutSeconds = timeoutSeconds).getOrThrow()
        }
    }

    suspend fun start(command: String): Result<Process> = withContext(Dispatchers.IO) {
        requestAccess().mapCatching {
            // If su can no longer be found, requireNotNull throws and mapCatching turns it into a
            // failed Result.
            ProcessBuilder(requireNotNull(findSuExecutable()), "-c", command)
                .redirectErrorStream(true)
                .start()
        }
    }

    private fun runCommandInternal(
        command: String,
        timeoutSeconds: Long,
    ): Result<String> = runCatching {
        val process = ProcessBuilder(requireNotNull(findSuExecutable()), "-c", command)
            .redirectErrorStream(true)
            .start()
        // The message lambda runs only on timeout, so the process is killed just before the
        // IllegalStateException is thrown.
        check(process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            "Timed out waiting for superuser access."
        }
        val stdout = process.inputStream.bufferedReader().use { it.readText().trim() }
        check(process.exitValue() == 0) {
            // The failure message is the command's own output, or the denial text when that is
            // blank.
            stdout.ifBlank { "Superuser access was denied. Grant TNL VPN root access to run Paqet." }
        }
        stdout
    }

    // Known su locations first, then every PATH entry; the first executable file wins.
    private fun findSuExecutable(): String? {
        val envPath = System.getenv("PATH").orEmpty()
        val pathDirs = envPath.split(File.pathSeparatorChar).filter { it.isNotBlank() }
        val knownPaths = KNOWN_SU_PATHS.map(::File)
        val pathCandidates = pathDirs.map { File(it, "su") }
        return (knownPaths + pathCandidates)
            .firstOrNull { it.isFile && it.canExecute() }
            ?.absolutePath
    }

    private companion object {
        const val COMMAND_TIMEOUT_SECONDS = 8L
        const val ROOT_PROMPT_TIMEOUT_SECONDS = 30L

        val KNOWN_SU_PATHS = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
        )
    }
}

// Wraps the value in single quotes so a POSIX shell treats it as one literal word.
internal fun shellQuote(value: String): String =
    "'" + value.replace("'", "'\\''") + "'"
