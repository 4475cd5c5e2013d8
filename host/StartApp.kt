// The start command's host part (run.sh): starts the stand-in servers, saves the stand-in store's logins
// through the app's own settings (as its settings screen would) and a few products on the report's watch
// list (as its list screen would), launches MainActivity under Robolectric,
// opens the route given by restoring the app's own saved back stack, types the text given (if any) into
// the screen's first text field, presses the buttons named (if any), waits until the screen settles, prints the screen's texts and writes its
// picture to target/start-<route>.png.
// It is not a test and the test command does not run it (surefire runs it only when run.sh names it).
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.fenbevio.terminal.MainActivity
import com.fenbevio.terminal.data.LocalData
import com.fenbevio.terminal.data.SettingsRepository
import com.fenbevio.terminal.model.asWatchCode
import com.fenbevio.terminal.net.ProductApi
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.MediaDownloads
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StandIn.start()
        MediaDownloads.install()
        // ML Kit (the camera's barcode scanner) is started by its manifest provider on a device.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
        runBlocking {
            val settings = SettingsRepository(RuntimeEnvironment.getApplication())
            settings.saveEncoreLogin("store@terminal.example", "encore-5003")
            settings.savePortalLogin("5003", "portal-5003")
            settings.update { it.copy(uploadKey = "upload-key-5003") }
            settings.saveReportStore("store@terminal.example", "encore-5003")
            // A few products on the report's watch list, as its list screen adds them.
            val api = ProductApi()
            listOf("1000012", "1000135", "1000166").forEach { code ->
                api.byCode(code)?.let { LocalData(RuntimeEnvironment.getApplication()).saveSharedWatch(it.asWatchCode()) }
            }
        }
        val route = System.getProperty("start.route", "home").ifBlank { "home" }
        val typed = System.getProperty("start.type").orEmpty()
        val presses = System.getProperty("start.press").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val saved = Bundle()
        Robolectric.buildActivity(MainActivity::class.java).use { home ->
            home.setup()
            settle(home.get().window.decorView)
            home.saveInstanceState(saved)
        }
        // The back stack is the app's own saved "home"; the route is pushed on it.
        if (route != "home") check(pushRoute(saved, route)) { "no saved back stack found" }
        Robolectric.buildActivity(MainActivity::class.java).use { app ->
            app.setup(saved)
            val root = app.get().window.decorView
            settle(root)
            val compose = composeRoot(root) ?: error("no Compose content")
            if (typed.isNotEmpty()) {
                val field = find(compose.semanticsOwner.unmergedRootSemanticsNode) { SemanticsActions.SetText in it.config }
                    ?: error("no text field on this screen")
                field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(typed))
                settle(root)
                field.config.getOrNull(SemanticsActions.OnImeAction)?.action?.invoke()
                settle(root)
            }
            for (label in presses) {
                val button = find(compose.semanticsOwner.rootSemanticsNode) { n ->
                    SemanticsActions.OnClick in n.config && n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true
                } ?: error("no button \"$label\" on this screen")
                println("== press: $label")
                button.config[SemanticsActions.OnClick].action?.invoke()
                settle(root)
            }
            println("== $route")
            print(compose.semanticsOwner.unmergedRootSemanticsNode, 0)
            val png = File(System.getProperty("start.out", "target"), "start-${route.replace(Regex("[^A-Za-z0-9._-]"), "_")}.png")
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== picture: ${png.absolutePath}")
        }
    }

    /** Runs the main looper until the semantics tree stops changing (network replies arrive on other threads). */
    private fun settle(root: View) {
        var last = ""
        var same = 0
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
            val now = composeRoot(root)?.let { texts(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
            same = if (now == last) same + 1 else 0
            last = now
            if (same >= 10) return
        }
    }

    private fun find(n: SemanticsNode, test: (SemanticsNode) -> Boolean): SemanticsNode? =
        if (test(n)) n else n.children.firstNotNullOfOrNull { find(it, test) }

    private fun composeRoot(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    private fun line(n: SemanticsNode): String = listOfNotNull(
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
    ).joinToString(" ")

    private fun texts(n: SemanticsNode): String = line(n) + n.children.joinToString("") { texts(it) }

    private fun print(n: SemanticsNode, depth: Int) {
        val text = line(n)
        if (text.isNotBlank()) println("  ".repeat(depth) + text)
        n.children.forEach { print(it, if (text.isNotBlank()) depth + 1 else depth) }
    }

    /** Replaces the saved back stack "home" with "home|<route>" wherever the saved state holds it. */
    private fun pushRoute(saved: Any?, route: String): Boolean = when (saved) {
        is Bundle -> saved.keySet().map { @Suppress("DEPRECATION") pushRoute(saved.get(it), route) }.any { it }
        is List<*> -> saved.map { pushRoute(it, route) }.any { it }
        // rememberSaveable keeps a MutableState as itself (it is Parcelable).
        is MutableState<*> -> (saved.value == "home").also { @Suppress("UNCHECKED_CAST") if (it) (saved as MutableState<Any?>).value = "home|$route" }
        else -> false
    }
}
