/*
 * Hosts TrialFragment in a bare FragmentActivity and reads its trialList. Given a project id, the
 * list holds the member effects found in that project's file, one row per effect id, with effects
 * that are not member effects left out. Without a project, the list holds the membership benefits.
 * The purchase button starts PurchaseActivity with a flags extra naming the benefits, and the test
 * checks that tapping it unlocks nothing.
 */
package app.motion.ui

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.core.ProjectFiles
import com.prinovo.account.LicenseBenefit
import com.prinovo.account.LicenseManager
import com.prinovo.app.motion.activities.PurchaseActivity
import com.prinovo.motioz.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrialFragmentTest {
    private fun show(fragment: TrialFragment): Pair<FragmentActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow runs the transaction at once, so requireView works on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.trialList)
        // A zero MeasureSpec is UNSPECIFIED. Measuring and laying out the list by hand makes the
        // RecyclerView create the child views that getChildAt reads.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return activity to list
    }

    @Test
    fun listsTheMemberEffectsOfTheProjectAndTheyStayLocked() {
        val id = "77777777-0000-0000-0000-000000000001"
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Writing to the path that ProjectFiles gives for the id is what lets newInstance(id) load
        // this scene.
        ProjectFiles.projectFile(app, id).apply { parentFile?.mkdirs() }.writeText("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" +
            "<scene formatVersion=\"105\" title=\"Clip\" type=\"scene\" width=\"1280\" height=\"720\" fphs=\"3000\" totalTime=\"2000\">\n" +
            "    <shape id=\"1\" label=\"Box\" startTime=\"0\" endTime=\"2000\">\n" +
            "        <effect id=\"com.prinovo.effects.posterize\" instanceId=\"1\" />\n" +
            "        <effect id=\"com.prinovo.effects.someFreeEffect\" instanceId=\"2\" />\n" +
            "    </shape>\n" +
            "    <shape id=\"2\" label=\"Box2\" startTime=\"0\" endTime=\"2000\">\n" +
            "        <effect id=\"com.prinovo.effects.posterize\" instanceId=\"3\" />\n" +
            "    </shape>\n" +
            "</scene>")
        val fragment = TrialFragment.newInstance(id)
        val (activity, list) = show(fragment)

        // Posterize is used on both layers but gives one row, and someFreeEffect gives none.
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Posterize", (list.getChildAt(0) as TextView).text.toString())

        fragment.requireView().findViewById<android.view.View>(R.id.purchaseButton).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PurchaseActivity::class.java.name, started.component!!.className)
        // The extra must be every benefit's flag OR-ed together, for example 1 or 2 or 4 = 7.
        assertEquals(LicenseBenefit.values().fold(0L) { f, b -> f or b.flag }, started.getLongExtra("benefits", 0L))
        // Opening the purchase screen must not grant MemberEffects.
        assertFalse(LicenseManager.licenseBenefits.contains(LicenseBenefit.MemberEffects))
    }

    @Test
    fun withoutAProjectListsTheMembershipBenefits() {
        val (_, list) = show(TrialFragment())
        // One benefit value is not listed, so the count is one less than the number of benefits.
        assertEquals(LicenseBenefit.values().size - 1, list.adapter!!.itemCount)
    }
}
