// The start command's host part (bin/start): Robolectric stands in for the Android device. It builds the
// Application class from the manifest, launches the launcher activity (or the one named on the command
// line, as another app's intent would), prints the texts on the screen and saves a PNG of it.
package host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.core.ProjectFiles
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/** bin/start [ActivityClass] [-d URI] [--es|--ei|--el|--ez KEY VALUE]... [--project FILE]... [--png FILE] */
fun main(args: Array<String>) {
    // The arguments travel to the test through a system property, joined with NUL, which cannot
    // appear in a command-line argument; the test splits them back apart.
    System.setProperty("start.args", args.joinToString("\u0000"))
    // Running StartHost through JUnit lets RobolectricTestRunner set up the Android environment
    // before start() runs.
    val result = JUnitCore.runClasses(StartHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    // Exits with 0 only when the run passed; failures print their stack traces first.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHost {
    @Test
    fun start() {
        // Empty pieces are dropped, so no arguments gives an empty list rather than one empty
        // string.
        val args = System.getProperty("start.args", "").split('\u0000').filter { it.isNotEmpty() }.toMutableList()
        val app = RuntimeEnvironment.getApplication()
        var png = File("target/screen.png")
        val intent = Intent()
        var i = 0
        // Each option reads its values by advancing i, and the i++ below steps past the last of
        // them, so a missing value throws IndexOutOfBoundsException; for example, --ei count 3
        // puts the Int 3 under count.
        while (i < args.size) {
            val a = args[i]
            // Any argument that is not an option names the activity, and a later one replaces an
            // earlier one; --project overwrites the project named after the file without its
            // extension.
            when (a) {
                "-d" -> intent.data = Uri.parse(args[++i])
                "--es" -> intent.putExtra(args[++i], args[++i])
                "--ei" -> intent.putExtra(args[++i], args[++i].toInt())
                "--el" -> intent.putExtra(args[++i], args[++i].toLong())
                "--ez" -> intent.putExtra(args[++i], args[++i].toBoolean())
                "--png" -> png = File(args[++i])
                "--project" -> File(args[++i]).let { it.copyTo(ProjectFiles.projectFile(app, it.nameWithoutExtension), true) }
                else -> intent.setClassName(app, activityName(app.packageName, a))
            }
            i++
        }
        // With no activity named, the manifest's launcher activity is started.
        if (intent.component == null) {
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("the manifest names no launcher activity: give an activity class")
            intent.component = launcher.component
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Runs what the activity's startup queued on the main thread before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("== ${cls.simpleName}")
        printTexts(root)
        // Lays the window out as a 1080 × 1920 screen for the PNG; the texts above are printed
        // from the view tree before this layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Creates the PNG's folder, target by default, when it is missing.
        png.absoluteFile.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to ${png.absolutePath}")
    }

    private fun activityName(pkg: String, name: String): String {
        // A dotted name is taken as a full class name. A bare name such as MainActivity matches
        // the first manifest activity ending in .MainActivity.
        if ('.' in name) return name
        val info = RuntimeEnvironment.getApplication().packageManager
            .getPackageInfo(pkg, android.content.pm.PackageManager.GET_ACTIVITIES)
        return info.activities?.map { it.name }?.firstOrNull { it.endsWith(".$name") } ?: error("no activity $name in the manifest")
    }

    private fun printTexts(view: View) {
        // An invisible or gone view hides all its children, so none of their texts are printed.
        if (view.visibility != View.VISIBLE) return
        // Prints only non-blank texts, in depth-first order of the view tree.
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (c in 0 until view.childCount) printTexts(view.getChildAt(c))
    }
}
