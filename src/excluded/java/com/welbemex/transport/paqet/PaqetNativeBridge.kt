/*
 * Runs a bundled native executable as a root process: it copies the executable from assets into a
 * no-backup directory, writes its YAML config next to it, and launches it through the root access
 * manager. start stops any previous run, installs the binary, gets root access, kills leftover
 * instances, writes the config, and then spawns the process along with a daemon thread that
 * redacts and logs its output. The process handle and the last redacted output line are volatile
 * state, read by isRunning and exitReason.
 */
package com.welbemex.transport.paqet

import android.content.Context
import com.welbemex.domain.logs.LogRepository
import com.welbemex.transport.native_.NativeAbiDetector
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PaqetNativeBridge(
  context: Context,
  private val rootAccessManager: RootAccessManager,
  private val logRepository: LogRepository,
  private val abiDetector: NativeAbiDetector = NativeAbiDetector(),
) {
  private val appContext = context.applicationContext
  private val runtimeDirectory = File(appContext.noBackupFilesDir, "paqet")
  private val binaryFile = File(runtimeDirectory, "paqet")
  private val configFile = File(runtimeDirectory, "config.yaml")

  @Volatile
  private var process: Process? = null

  @Volatile
  private var lastSafeOutput: String? = null

  /**
   * Returns null only when the device ABI is supported and the asset yields at least one byte; an
   * empty asset fails the require inside runCatching, so it gets the same missing-artifact
   * message.
   */
  fun artifactProblem(): String? {
    val abi = abiDetector.select(SUPPORTED_ABIS)
      ?: return "Paqet supports Android arm64-v8a, but this device reports ${abiDetector.deviceAbis().joinToString()}."
    val asset = "bin/paqet/$abi/paqet"
    return runCatching {
      appContext.assets.open(asset).use { input ->
        require(input.read() >= 0) { "Bundled Paqet artifact is empty." }
      }
    }.fold(
      onSuccess = { null },
      onFailure = { "Paqet Android artifact is missing for $abi." },
    )
  }

  fun rootProblem(): String? = rootAccessManager.installationProblem()

  suspend fun requestRootAccess(): Result<Unit> = rootAccessManager.requestAccess()

  suspend fun start(configYaml: String, redactedValues: List<String>): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
      // Stopping first clears the old handle and deletes the config before the binary is
      // overwritten.
      stop()
      installBinary()
      rootAccessManager.requestAccess().getOrThrow()
      // Kills instances whose command line contains the binary path, including ones this object
      // holds no handle for.
      killExisting()
      writeConfig(configYaml)
      // Reset so exitReason reports only this run's output.
      lastSafeOutput = null
      // With exec, the shell is replaced, so the returned Process is the binary itself.
      val command = "exec ${shellQuote(binaryFile.absolutePath)} run -c ${shellQuote(configFile.absolutePath)}"
      val started = rootAccessManager.start(command).getOrThrow()
      process = started
      Thread {
        runCatching {
          started.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            reader.lineSequence()
              .filter { it.isNotBlank() }
              .forEach { line ->
                val safe = redactedValues
                  .filter { it.isNotBlank() }
                  .fold(line) { value, secret -> value.replace(secret, "[redacted]") }
                  .take(MAX_LOG_LINE_LENGTH)
                lastSafeOutput = safe
                logRepository.info("Paqet: $safe")
              }
          }
        }
      }.apply {
        name = "tnl-paqet-log"
        // As a daemon, the reader never keeps the VM alive; it ends when the process output stream
        // closes.
        isDaemon = true
      }.start()
    }
  }

  suspend fun stop() = withContext(Dispatchers.IO) {
    val stopped = process
    // Clearing the handle first makes isRunning report false at once.
    process = null
    if (stopped != null && stopped.isAlive) {
      stopped.destroy()
      // Allows a two-second grace period, then kills forcibly and waits one more second.
      if (!stopped.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        stopped.destroyForcibly()
        stopped.waitFor(1, TimeUnit.SECONDS)
      }
    }
    // Runs pkill only if this object had started a process and root is usable; its failure is
    // ignored.
    if (stopped != null && binaryFile.isFile && rootAccessManager.installationProblem() == null) {
      runCatching { killExisting() }
    }
    runCatching { configFile.delete() }
    Unit
  }

  suspend fun isRunning(): Boolean = withContext(Dispatchers.IO) {
    process?.isAlive == true
  }

  fun exitReason(): String {
    return lastSafeOutput
      ?.takeIf { it.isNotBlank() }
      ?.let { "Paqet exited during startup: $it" }
      ?: "Paqet exited during startup."
  }

  @Throws(IOException::class)
  private fun installBinary() {
    val abi = abiDetector.select(SUPPORTED_ABIS)
      ?: error("Paqet is not packaged for this device ABI.")
    runtimeDirectory.mkdirs()
    // Copying to a temporary file lets the binary be replaced by a single rename when possible;
    // otherwise its contents are copied over.
    val temporary = File(runtimeDirectory, "paqet.tmp")
    appContext.assets.open("bin/paqet/$abi/paqet").use { input ->
      temporary.outputStream().use { output -> input.copyTo(output) }
    }
    if (!temporary.renameTo(binaryFile)) {
      temporary.copyTo(binaryFile, overwrite = true)
    }
    temporary.delete()
    // Passes if the file is already executable even when setting the bit fails.
    check(binaryFile.setExecutable(true, true) || binaryFile.canExecute()) {
      "Paqet binary could not be made executable."
    }
    binaryFile.setReadable(true, true)
    binaryFile.setWritable(true, true)
  }

  // Limit the config file to owner-only read and write access.
  private fun writeConfig(configYaml: String) {
    configFile.writeText(configYaml)
    configFile.setReadable(false, false)
    configFile.setWritable(false, false)
    configFile.setReadable(true, true)
    configFile.setWritable(true, true)
  }

  private suspend fun killExisting() {
    val quotedBinary = shellQuote(binaryFile.absolutePath)
    // The "|| true" suffix makes "no match" succeed, so getOrThrow fails only if the root command
    // itself fails or exceeds three seconds.
    rootAccessManager.run("pkill -9 -f $quotedBinary >/dev/null 2>&1 || true", timeoutSeconds = 3).getOrThrow()
  }

  companion object {
    val SUPPORTED_ABIS = setOf("arm64-v8a")
    private const val STOP_TIMEOUT_SECONDS = 2L
    private const val MAX_LOG_LINE_LENGTH = 1_000
  }
}
