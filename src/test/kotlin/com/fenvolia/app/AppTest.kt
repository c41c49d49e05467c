package com.fenvolia.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import com.fenvolia.app.data.DemoData
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.PortalStatus
import com.fenvolia.portal.PortalStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Base of the app's tests: the real MainActivity (FenvoliaApp first, from the manifest) against
 * the portal stand-in on this machine, pointed at it through the app's own portal setting.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before open fun connect() {
        PortalStandIn.reset()
        resetStore()
        forgetFileProviderRoots()
        FenvoliaStore.connectPortal(portalUrl)
        waitFor("portal online") { FenvoliaStore.portalStatus == PortalStatus.Online }
    }

    /** The store is one object for the whole test JVM: each test starts from its first state. */
    fun resetStore() = rule.runOnUiThread {
        with(FenvoliaStore) {
            listings = DemoData.listings; mapListings = emptyList(); pending = 0; snack = null
            query = ""; category = "all"; city = "Москва, Арбат"; cityScope = "all"; role = "renter"
        }
    }

    /** Idles the main thread until [check] holds, while network calls finish on their threads. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(25)
        }
    }

    fun nodes(text: String, substring: Boolean = true): SemanticsNodeInteractionCollection =
        rule.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)

    fun shows(text: String): Boolean = nodes(text).fetchSemanticsNodes().isNotEmpty()

    fun waitText(text: String) = waitFor("text '$text'") { shows(text) }

    fun click(text: String) {
        waitText(text)
        // A snackbar over the bottom of the screen would take the tap: let it go first.
        rule.runOnUiThread { FenvoliaStore.snack = null }
        rule.waitForIdle()
        nodes(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    /** Signs in as a demo account through the store, as the account switcher does. */
    fun loginAs(id: String) {
        rule.runOnUiThread { FenvoliaStore.login(id) }
        waitFor("login $id") { FenvoliaStore.userId == id && FenvoliaStore.lastRevision > 0 }
    }

    /** Types into the field labelled [label], replacing what it held. */
    fun type(label: String, text: String) {
        waitText(label)
        rule.onNodeWithText(label).apply { runCatching { performScrollTo() } }.performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    @After fun leaveNoRoots() = forgetFileProviderRoots()

    /** Every text on screen, for the start command's print-out. */
    fun screenTexts(): List<String> =
        rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            val out = mutableListOf<String>()
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
                n.children.forEach(::walk)
            }
            walk(root)
            out
        }

    /** Writes what the activity shows as a PNG under target/screenshots. */
    fun shot(name: String): File {
        rule.waitForIdle()
        val window = rule.activity.window
        val view = window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(window, bmp, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("PixelCopy failed", result == PixelCopy.SUCCESS)
        val out = File("target/screenshots/$name").apply { parentFile?.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }

    companion object {
        /** The stand-in runs once per test JVM on a free port of this machine. */
        val portalUrl: String by lazy { PortalStandIn.start() }
    }
}

/** A small JPEG, as a camera or the gallery hands one over. */
internal fun jpeg(): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
        .compress(Bitmap.CompressFormat.JPEG, 90, it)
}.toByteArray()

/** Answers the activity the app started for a result, as the platform does. */
internal fun AppTest.answer(result: Intent) {
    val shadow = shadowOf(rule.activity)
    val asked = shadow.nextStartedActivityForResult
    rule.runOnUiThread { shadow.receiveResult(asked.intent, Activity.RESULT_OK, result) }
}

/** The camera (TakePicture) writes its shot into the file the app gave it, then returns OK. */
internal fun AppTest.cameraShot() {
    File(rule.activity.cacheDir, "captures").listFiles()!!.filter { it.length() == 0L }.forEach { it.writeBytes(jpeg()) }
    answer(Intent())
}

/** A picker returns [file] (in the app's cache) through the app's FileProvider. */
internal fun AppTest.picked(file: File) = answer(Intent().setData(FileProvider.getUriForFile(rule.activity, "com.fenvolia.app.files", file)))

/** FileProvider keeps its roots in a static map, but each Robolectric test has a cache dir of its own. */
internal fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
