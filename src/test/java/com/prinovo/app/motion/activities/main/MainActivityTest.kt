/*
 * Robolectric tests of the home screen. They write project files straight into the projects
 * folder, start MainActivity and read the projects list through its RecyclerView rows. They cover
 * the empty first start and the Elements tab, the order and detail lines of listed projects, and
 * opening a project or failing to. They also cover the upgraded-copy path a beta build offers for
 * older format versions, and the privacy policy prompt for a signed-in user. Every test signs out
 * afterwards so sign-in state does not carry into the next.
 */
package com.prinovo.app.motion.activities.main

import host.openFromHome
import host.startHome
import host.waitUntil
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.core.ProjectFiles
import app.onboarding.ProjectListFragment
import app.onboarding.ProjectListTabFragment
import com.prinovo.app.motion.AlightMotionApplication
import com.prinovo.app.motion.activities.EditActivity
import com.prinovo.app.motion.activities.MyAccountActivity
import com.prinovo.app.motion.activities.PrivacyPolicyActivity
import com.prinovo.app.motion.persist.AppPreferences
import com.firebase.ui.auth.KickoffActivity
import signin.signOut
import com.prinovo.app.motion.activities.formatByteSize
import com.prinovo.motioz.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.prinovo.app.motion.BuildType
import android.content.DialogInterface
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /** Writes a project file by hand, in the format the scene serializer reads. */
    private fun project(id: String, modified: Long, xml: String) =
        ProjectFiles.projectFile(context, id).apply { writeText(xml); setLastModified(modified) }

    /**
     * Builds a format 105 scene document with body placed inside the scene element; tests that
     * need an older format rewrite the version attribute afterwards.
     */
    private fun scene(title: String, width: Int, height: Int, fphs: Int, totalTime: Int, body: String = "") =
        "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"$title\" type=\"scene\" width=\"$width\" height=\"$height\" fphs=\"$fphs\" totalTime=\"$totalTime\">$body</scene>"

    private fun start() = startHome()

    @After
    fun signedOut() = signOut()

    private fun MainActivity.list(container: Int): RecyclerView {
        val rv = findViewById<View>(container).findViewById<RecyclerView>(R.id.projectListRecycler)
        waitUntil { rv.adapter != null }
        // Measures and lays out the list at 1080×1920 so it binds view holders. Without a layout
        // pass, findViewHolderForAdapterPosition finds no holder and row() fails its !!.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv
    }

    /**
     * Only rows that have been laid out have holders, so callers must have run list() or a new
     * layout first.
     */
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun freshInstallOpensOnTheEmptyProjectsTabAndSwitchesToElements() {
        val activity = start()
        assertTrue(activity.supportFragmentManager.fragments.single() is ProjectListFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.projectsContainer).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.elementsContainer).visibility)
        assertEquals(0, activity.list(R.id.projectsContainer).adapter!!.itemCount)

        activity.findViewById<View>(R.id.elementsTab).performClick()
        assertTrue(activity.supportFragmentManager.fragments.any { it is ProjectListTabFragment })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.projectsContainer).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.elementsContainer).visibility)
        // No elements: only the quick download row, which offers the download screen
        val elements = activity.list(R.id.elementsContainer)
        assertEquals(1, elements.adapter!!.itemCount)
        // The single row is checked through its nested quickDownloadList, which itself holds one
        // item.
        assertEquals(1, elements.row(0).findViewById<RecyclerView>(R.id.quickDownloadList).adapter!!.itemCount)
    }

    @Test
    fun listsTheProjectFilesNewestFirstWithTheirLabels() {
        // Modified times of 3,000,000 > 2,000,000 > 1,000,000 make this wide project the newest,
        // so it is expected in row 0.
        val wide = project("11111111-0000-0000-0000-000000000001", 3_000_000L, scene("Beach trip", 1920, 1080, 3000, 12000))
        val tall = project("11111111-0000-0000-0000-000000000002", 2_000_000L, scene("Vertical", 1080, 1920, 2400, 65000))
        val square = project("11111111-0000-0000-0000-000000000003", 1_000_000L,
            scene("Square", 720, 720, 6000, 3000, "<media uri=\"file:///sdcard/clip.mp4\" size=\"2048\" />"))

        val rv = start().list(R.id.projectsContainer)

        assertEquals(3, rv.adapter!!.itemCount)
        assertEquals(listOf("Beach trip", "Vertical", "Square"), (0..2).map { rv.row(it).text(R.id.projectTitle) })
        // Each detail line reads as duration from totalTime in ms, the short side plus p, fps from
        // frames per hundred seconds, aspect ratio, then file size. For example, 65000 gives
        // 00:01:05 and 2400 gives 24fps. Trailing spaces are part of the text, and only the square
        // project's media entry of 2048 bytes adds " (Media 2KB)".
        assertEquals(
            listOf(
                "00:00:12 — 1080p 30fps 16:9 \n${formatByteSize(wide.length())} ",
                "00:01:05 — 1080p 24fps 9:16 \n${formatByteSize(tall.length())} ",
                "00:00:03 — 720p 60fps 1:1 \n${formatByteSize(square.length())}  (Media 2KB)"
            ),
            (0..2).map { rv.row(it).text(R.id.projectDetails) })
    }

    @Test
    fun tappingARowOpensTheEditorWithItsProjectId() {
        project("22222222-0000-0000-0000-000000000001", 1_000_000L, scene("Intro", 1280, 720, 3000, 4000))
        val activity = start()

        activity.list(R.id.projectsContainer).row(0).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(EditActivity::class.java.name, intent.component!!.className)
        // The editor receives the project's id, the same id that named the file, as its projectID
        // extra.
        assertEquals("22222222-0000-0000-0000-000000000001", intent.getStringExtra("projectID"))
    }

    @Test
    fun aDamagedProjectFileGivesTheUnableToOpenDialog() {
        // The hologram element is the damage; the rest of the file is an ordinary format 105
        // scene.
        project("33333333-0000-0000-0000-000000000001", 1_000_000L, scene("Broken", 1280, 720, 3000, 4000, "<hologram id=\"1\" />"))
        val activity = start()

        activity.list(R.id.projectsContainer).row(0).performClick()

        // No started activity means the tap stopped at the dialog instead of opening the editor.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Unable to open", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun onABetaBuildAnOldProjectOffersAnUpgradedCopyUnderTheNextFreeName() {
        // Only this test's own call makes a beta build: the app sets RELEASE.
        AlightMotionApplication::class.java.getDeclaredField("buildType").apply { isAccessible = true }
            .set(context, BuildType.BETA)
        // Format version 101 is older than the 105 the other tests write, which is what makes the
        // tap offer an upgraded copy instead of opening.
        project("44444444-0000-0000-0000-000000000001", 2_000_000L,
            scene("Intro", 1280, 720, 3000, 4000).replace("formatVersion=\"105\"", "formatVersion=\"101\""))
        // An existing "[4.0] Intro Copy" already holds the first copy name, so the new copy is
        // expected under "[4.0] Intro Copy 2".
        project("44444444-0000-0000-0000-000000000002", 1_000_000L, scene("[4.0] Intro Copy", 1280, 720, 3000, 4000))
        val activity = start()

        activity.list(R.id.projectsContainer).row(0).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Make Upgraded Copy", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Making the copy does not open the editor; the copy only shows up in the list.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        val rv = activity.list(R.id.projectsContainer)
        // Polls until the list holds three projects, then lays it out again so the third row has a
        // holder before it is read.
        waitUntil { rv.adapter!!.itemCount == 3 }
        rv.layout(0, 0, 1080, 1920)
        // Both sides are sorted so the check ignores where the copy lands in the newest-first
        // order.
        assertEquals(listOf("Intro", "[4.0] Intro Copy", "[4.0] Intro Copy 2").sorted(),
            (0..2).map { rv.row(it).text(R.id.projectTitle) }.sorted())
    }

    @Test
    fun onABetaBuildAnOldProjectThatCantBeReadGivesAMessageInsteadOfACopy() {
        AlightMotionApplication::class.java.getDeclaredField("buildType").apply { isAccessible = true }
            .set(context, BuildType.BETA)
        project("44444444-0000-0000-0000-000000000003", 1_000_000L,
            scene("Old", 1280, 720, 3000, 4000, "<hologram id=\"1\" />").replace("formatVersion=\"105\"", "formatVersion=\"101\""))
        val activity = start()

        activity.list(R.id.projectsContainer).row(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the queued main-thread work so the follow-up message dialog exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle()

        val message = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Unable to upgrade", message.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // One file in the projects folder means no copy was written.
        assertEquals(1, ProjectFiles.projectFolder(context).list()!!.size)
    }

    @Test
    fun aSignedInUserWhoAgreedToAnOlderPolicyIsAskedAgainAtStart() {
        // Agreed in an older version, to its policy
        AppPreferences.agreedPrivacy = true
        // Version 2 is expected to count as older than PrivacyPolicyActivity.POLICY_VERSION, the
        // value the agree button later stores.
        AppPreferences.agreedPrivacyPolicyVersion = 2
        val account = openFromHome<MyAccountActivity>(R.id.myAccountButton)
        account.findViewById<View>(R.id.signInButton).performClick()
        // Runs the sign-in activity from the intent the sign-in button started for result,
        // completing a sign-in under Robolectric.
        Robolectric.buildActivity(KickoffActivity::class.java, shadowOf(account).nextStartedActivityForResult.intent).setup()
        // Clears the account screen's queue of started activities before the home screen is
        // started.
        shadowOf(account).clearNextStartedActivities()

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ask = shadowOf(home).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, ask.component!!.className)
        assertTrue(ask.getBooleanExtra("policyUpdate", false))
        Robolectric.buildActivity(PrivacyPolicyActivity::class.java, ask).setup().get().findViewById<View>(R.id.agreeButton).performClick()
        assertEquals(PrivacyPolicyActivity.POLICY_VERSION, AppPreferences.agreedPrivacyPolicyVersion)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shadowOf(home).nextStartedActivity)
    }
}
