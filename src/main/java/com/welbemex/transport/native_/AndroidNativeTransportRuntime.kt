/*
 * Launches executables packaged in the app's native library directory as child processes, tracks
 * them, and stops them, including ones left behind by an earlier app process. A start checks
 * availability, stops any earlier instance of the same component, launches the executable with
 * ProcessBuilder, and then scans /proc for the child's pid. It persists that pid with the
 * executable path in SharedPreferences. In-memory handles cover children of the current app
 * process, and the persisted records let stopOrphans find the rest. A recorded pid is signalled
 * only while its argv[0] still equals the recorded path and it is not this process.
 */
package com.welbemex.transport.native_

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidNativeTransportRuntime(
    context: Context,
    private val abiDetector: NativeAbiDetector = NativeAbiDetector(),
) : NativeTransportRuntime {
    private val appContext = context.applicationContext
    /**
     * Keyed by component id, so each component has at most one live handle in this app process.
     */
    private val handles = ConcurrentHashMap<String, NativeProcessHandle>()
    /**
     * Holds "pid.<id>" and "path.<id>" entries that outlive the app process, which is what lets
     * orphans be found after a restart.
     */
    private val processStore = appContext.getSharedPreferences(PROCESS_STORE_NAME, Context.MODE_PRIVATE)

    /**
     * Checks run in order: API level, then ABI, then file presence, then execute permission, and
     * the first failure is returned. For example, a component with minAndroidApi 26 on API 24
     * reports UnsupportedAndroidVersion without its ABI being examined.
     */
    override fun checkAvailability(component: NativeComponent): NativeComponentAvailability {
        if (Build.VERSION.SDK_INT < component.minAndroidApi) {
            return NativeComponentAvailability.UnsupportedAndroidVersion(
                "${component.displayName} requires Android API ${component.minAndroidApi} or newer.",
            )
        }
        val abi = abiDetector.select(component.supportedAbis)
            ?: return NativeComponentAvailability.UnsupportedAbi(
                "${component.displayName} supports ${component.supportedAbis.joinToString()}, " +
                    "but this device reports ${abiDetector.deviceAbis().joinToString()}.",
            )
        val executable = executable(component)
        if (!executable.isFile) {
            return NativeComponentAvailability.Missing("${component.displayName} is not packaged for $abi.")
        }
        // Setting the permission is tried only when the file is not already executable, and it is
        // granted to the owner only.
        if (!executable.canExecute() && !executable.setExecutable(true, true)) {
            return NativeComponentAvailability.Missing("${component.displayName} is packaged but cannot be executed.")
        }
        return NativeComponentAvailability.Available(abi)
    }

    override suspend fun start(
        component: NativeComponent,
        arguments: List<String>,
        safeLogSink: (String) -> Unit,
    ): Result<NativeProcessHandle> = withContext(Dispatchers.IO) {
        runCatching {
            // Each non-available case throws through error(), and the surrounding runCatching
            // turns that into a failed Result carrying the reason text.
            when (val availability = checkAvailability(component)) {
                is NativeComponentAvailability.Available -> Unit
                is NativeComponentAvailability.Missing -> error(availability.reason)
                is NativeComponentAvailability.UnsupportedAbi -> error(availability.reason)
                is NativeComponentAvailability.UnsupportedAndroidVersion -> error(availability.reason)
            }
            // The in-memory handle is stopped first, then any persisted record, which may come
            // from an earlier app process.
            handles.remove(component.id)?.let { stop(it) }
            stopRecordedProcess(component.id)
            val executable = executable(component)
            // The child gets this path as argv[0], which is what `/proc/<pid>/cmdline` is matched against.
            val executablePath = executable.absolutePath
            // This snapshot is taken before launch, so that awaitNewProcessId can tell the new
            // child apart from other running copies of the same executable.
            val existingPids = matchingProcessIds(executablePath)
            val process = ProcessBuilder(listOf(executablePath) + arguments)
                .redirectErrorStream(true)
                .start()
            // This is null if no new pid shows up within 25 polls of 20 ms (about 500 ms). In that
            // case nothing is persisted, and only the in-memory handle tracks the child.
            val resolvedPid = awaitNewProcessId(executablePath, existingPids)
            val handle = NativeProcessHandle(component.id, process, resolvedPid)
            handles[component.id] = handle
            resolvedPid?.let { recordProcess(component.id, it, executablePath) }
            // Forwards non-blank output lines to the sink until the process closes its output stream.
            Thread {
                runCatching {
                    process.inputStream.bufferedReader().useLines { lines ->
                        lines.filter { it.isNotBlank() }.forEach { line -> safeLogSink(line) }
                    }
                }
            }.apply {
                name = "tnl-${component.id}-log"
                // As a daemon thread, the log reader never keeps the JVM alive. It ends once the
                // child's output stream closes.
                isDaemon = true
            }.start()
            handle
        }
    }

    override suspend fun stop(handle: NativeProcessHandle) {
        withContext(Dispatchers.IO) {
            // The two-argument remove deletes the entry only if it still maps to this handle, so
            // stopping a stale handle leaves a newer one for the same component in place.
            handles.remove(handle.componentId, handle)
            if (handle.process.isAlive) {
                handle.process.destroy()
                // The child first gets a normal destroy and up to 3 seconds to exit. Only after
                // that is it force-killed.
                if (!handle.process.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    handle.process.destroyForcibly()
                    handle.process.waitFor(1, TimeUnit.SECONDS)
                }
            }
            // With a known pid, the record is cleared only if it still stores that pid. With a
            // null pid, expectedPid is null and the record is cleared unconditionally.
            clearProcessRecord(handle.componentId, expectedPid = handle.pid)
        }
    }

    override suspend fun isRunning(handle: NativeProcessHandle): Boolean = withContext(Dispatchers.IO) {
        handle.process.isAlive
    }

    /**
     * In-memory handles are stopped first but not counted. Their records are cleared along the
     * way, so the count reflects only processes reached through persisted records.
     */
    override suspend fun stopOrphans(): Int = withContext(Dispatchers.IO) {
        var terminated = 0
        handles.values.toList().forEach { handle ->
            stop(handle)
        }
        recordedComponentIds().forEach { componentId ->
            if (stopRecordedProcess(componentId)) {
                terminated += 1
            }
        }
        terminated
    }

    /**
     * Persists the pid of a just-started child and the executable path it was launched from,
     * synchronously via [SharedPreferences.Editor.commit].
     */
    private fun recordProcess(componentId: String, pid: Long, executablePath: String) {
        processStore.edit().apply {
            putLong(pidKey(componentId), pid)
            putString(pathKey(componentId), executablePath)
        }.commit()
    }

    private fun clearProcessRecord(componentId: String, expectedPid: Long? = null) {
        // A missing pid reads as -1, which never equals a positive expected pid, so an absent
        // record leads to an early return.
        if (expectedPid != null && processStore.getLong(pidKey(componentId), -1L) != expectedPid) return
        processStore.edit().apply {
            remove(pidKey(componentId))
            remove(pathKey(componentId))
        }.commit()
    }

    /**
     * Component ids come only from pid keys, so a path entry without a matching pid key is never
     * visited.
     */
    private fun recordedComponentIds(): Set<String> = processStore.all.keys
        .filter { it.startsWith(PID_KEY_PREFIX) }
        .map { it.removePrefix(PID_KEY_PREFIX) }
        .toSet()

    /**
     * Returns true only when a signal was actually sent. Records with a non-positive pid or a
     * blank path are dropped without checking /proc.
     */
    private fun stopRecordedProcess(componentId: String): Boolean {
        val pid = processStore.getLong(pidKey(componentId), -1L)
        val expectedPath = processStore.getString(pathKey(componentId), null)
        if (pid <= 0L || expectedPath.isNullOrBlank()) {
            clearProcessRecord(componentId)
            return false
        }
        if (pid == android.os.Process.myPid().toLong() || !matchesRecordedProcess(pid, expectedPath)) {
            // Self-targeting or mismatched record: drop it without killing anything.
            clearProcessRecord(componentId, expectedPid = pid)
            return false
        }
        runCatching { Os.kill(pid.toInt(), OsConstants.SIGTERM) }
        // The process gets up to 20 polls of 50 ms (about 1 second) to leave /proc after SIGTERM
        // before SIGKILL is sent.
        repeat(ORPHAN_STOP_POLLS) {
            if (!processExists(pid)) {
                clearProcessRecord(componentId, expectedPid = pid)
                return true
            }
            Thread.sleep(ORPHAN_STOP_POLL_MILLIS)
        }
        runCatching { Os.kill(pid.toInt(), OsConstants.SIGKILL) }
        // After SIGKILL the record is cleared and true is returned without confirming that the
        // process exited.
        clearProcessRecord(componentId, expectedPid = pid)
        return true
    }

    /**
     * Returns true if `argv[0]` of the process at [pid] (the bytes of `/proc/<pid>/cmdline` up to
     * the first NUL) equals [expectedPath]. Returns false if the cmdline cannot be read.
     */
    private fun matchesRecordedProcess(pid: Long, expectedPath: String?): Boolean {
        // The child was launched with its absolute path as argv[0], so an exact string comparison
        // identifies it.
        val executable = runCatching {
            File("/proc/$pid/cmdline").readBytes()
                .takeWhile { it != 0.toByte() }
                .toByteArray()
                .toString(Charsets.UTF_8)
        }.getOrNull() ?: return false
        return executable == expectedPath
    }

    /**
     * Polls [matchingProcessIds] for a pid not present in [existingPids], i.e. the child just
     * started. Returns null if none appears within the poll budget.
     */
    private fun awaitNewProcessId(expectedPath: String, existingPids: Set<Long>): Long? {
        repeat(PROCESS_DISCOVERY_POLLS) {
            val novel = matchingProcessIds(expectedPath).firstOrNull { it !in existingPids }
            if (novel != null) return novel
            Thread.sleep(PROCESS_DISCOVERY_POLL_MILLIS)
        }
        return null
    }

    private fun matchingProcessIds(expectedPath: String): Set<Long> = File("/proc")
        .listFiles()
        .orEmpty()
        .mapNotNull { entry ->
            val pid = entry.name.toLongOrNull() ?: return@mapNotNull null
            // Skips this process and any process whose uid differs or cannot be read, since a null
            // uid never equals myUid().
            if (pid == android.os.Process.myPid().toLong() || processUid(pid) != android.os.Process.myUid()) {
                return@mapNotNull null
            }
            pid.takeIf { matchesRecordedProcess(it, expectedPath) }
        }
        .toSet()

    /**
     * The first number on the "Uid:" line of /proc/<pid>/status is the real uid. Any read or parse
     * failure yields null.
     */
    private fun processUid(pid: Long): Int? = runCatching {
        File("/proc/$pid/status").useLines { lines ->
            lines.firstOrNull { it.startsWith("Uid:") }
                ?.substringAfter(':')
                ?.trim()
                ?.split(Regex("\\s+"))
                ?.firstOrNull()
                ?.toIntOrNull()
        }
    }.getOrNull()

    private fun processExists(pid: Long): Boolean = File("/proc/$pid").exists()

    private fun pidKey(componentId: String): String = "$PID_KEY_PREFIX$componentId"

    private fun pathKey(componentId: String): String = "$PATH_KEY_PREFIX$componentId"

    /**
     * The executable is looked up as component.libraryFileName inside the app's native library
     * directory.
     */
    private fun executable(component: NativeComponent): File = File(appContext.applicationInfo.nativeLibraryDir, component.libraryFileName)

    private companion object {
        const val PROCESS_STORE_NAME = "tnl_native_processes"
        const val PID_KEY_PREFIX = "pid."
        const val PATH_KEY_PREFIX = "path."
        const val STOP_TIMEOUT_SECONDS = 3L
        const val ORPHAN_STOP_POLLS = 20
        const val ORPHAN_STOP_POLL_MILLIS = 50L
        // Together, 25 polls of 20 ms bound pid discovery in start to roughly half a second.
        const val PROCESS_DISCOVERY_POLLS = 25
        const val PROCESS_DISCOVERY_POLL_MILLIS = 20L
    }
}
