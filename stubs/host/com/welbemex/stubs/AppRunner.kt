/*
 * Runs the app under Robolectric, its host here, against the stubs: starts the stub backend and the
 * imitation endpoint, adds the AndroidKeyStore stand-in, launches MainActivity as TnlApplication
 * joins it, and drives the main looper and the VPN service the way Android would. Reads and uses
 * the screen through Compose's semantics tree. Used by the start command and the tests.
 */
package com.welbemex.stubs

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.welbemex.MainActivity
import com.welbemex.TnlApplication
import com.welbemex.data.storage.settingsDataStore
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSystemClock

class AppRunner : AutoCloseable {
    val backend = StubBackend().start()
    val application: TnlApplication
    val services: ServiceHost
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()
    var activity: ActivityController<MainActivity>? = null
        private set

    init {
        AndroidKeyStoreStandIn.install()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        application = RuntimeEnvironment.getApplication() as TnlApplication
        // Robolectric keeps one data folder and Compose, DataStore and the key store keep their
        // state for a whole run; each run of the app starts as a new install.
        listOf(application.noBackupFilesDir, application.cacheDir).forEach(File::deleteRecursively)
        application.filesDir.listFiles()?.filter { it.name != "datastore" }?.forEach(File::deleteRecursively)
        runBlocking { application.settingsDataStore.edit { it.clear() } }
        // The default view-model factory is kept in a static for the first application it saw.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        services = ServiceHost(application)
    }

    val container get() = application.appContainer

    fun launch(): AppRunner {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return this
    }

    /** Lets the main looper, the IO threads and the VPN service run for a while. */
    fun settle(millis: Long = 500) {
        repeat((millis / STEP_MILLIS).toInt()) { step() }
    }

    /** Steps until the condition holds; throws with the screen's texts after the timeout. */
    fun until(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; screen shows ${texts()}" }
            step()
        }
        step()
    }

    private fun step() {
        // Runs what is due, at most a bounded number of tasks: an open popup asks for a frame after
        // every frame, so idling until nothing is due would never end.
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + STEP_MILLIS
        var tasks = 0
        while (tasks++ < MAX_TASKS_PER_STEP && looper.nextScheduledTaskTime.toMillis() in 1..end) looper.runOneTask()
        ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0, end - SystemClock.uptimeMillis())))
        services.deliver()
        Thread.sleep(5)
    }

    /** Merged semantics nodes of every attached Compose root, popups included. */
    fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    fun texts(): List<String> = nodes().flatMap(::textsOf)

    fun shows(text: String): Boolean = texts().any { it == text }

    fun click(text: String) {
        val node = nodes().lastOrNull { text in textsOf(it) && SemanticsActions.OnClick in it.config }
            ?: error("Nothing clickable shows \"$text\"; screen shows ${texts()}")
        node.config[SemanticsActions.OnClick].action?.invoke()
        settle(200)
    }

    fun clickCheckbox() {
        val node = nodes().single { SemanticsProperties.ToggleableState in it.config }
        node.config[SemanticsActions.OnClick].action?.invoke()
        settle(200)
    }

    fun type(label: String, value: String) {
        val node = nodes().firstOrNull { label in textsOf(it) && SemanticsActions.SetText in it.config }
            ?: error("No field is labelled \"$label\"; screen shows ${texts()}")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        settle(200)
    }

    /** Answers the system's VPN consent dialog once the app has asked for it. */
    fun grantVpnConsent() {
        val activity = activity!!.get()
        var request: ShadowActivity.IntentForResult? = null
        until("the VPN consent request") { request = shadowOf(activity).nextStartedActivityForResult; request != null }
        shadowOf(activity).receiveResult(request!!.intent, Activity.RESULT_OK, null)
        settle(200)
    }

    fun isEnabled(text: String): Boolean =
        nodes().first { text in textsOf(it) }.config.getOrNull(SemanticsProperties.Disabled) == null

    override fun close() {
        activity?.pause()?.stop()?.destroy()
        // Leaves no frame pending: Compose keeps the first test's Choreographer for the whole run.
        settle(500)
        ViewRootForTest.onViewCreatedCallback = null
        backend.close()
    }

    private fun textsOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    private companion object {
        const val STEP_MILLIS = 50L
        const val MAX_TASKS_PER_STEP = 2_000
    }
}
