package app.onboarding

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class OnboardingListsTest {
    private fun show(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        activity.setContentView(list, FrameLayout.LayoutParams(1080, 1920))
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    @Test
    fun theTutorialListShowsItsRowsAndHidesMissingParts() {
        val list = show(TutorialAdapter(arrayListOf(
            TutorialCommonGuideItem("Keyframes", "Tap the key button", null, null, "Tip below"),
            TutorialCommonGuideItem(null, "Only a description", null, null, null)),
            Robolectric.buildActivity(Activity::class.java).get()))

        assertEquals(2, list.childCount)
        val first = list.getChildAt(0)
        assertEquals("Keyframes", first.findViewById<TextView>(R.id.f4).text.toString())
        assertEquals("Tip below", first.findViewById<TextView>(R.id.c4).text.toString())
        assertEquals(View.GONE, first.findViewById<View>(R.id.g4).visibility)
        val second = list.getChildAt(1)
        assertEquals(View.GONE, second.findViewById<View>(R.id.f4).visibility)
        assertEquals(View.GONE, second.findViewById<View>(R.id.c4).visibility)
    }

    @Test
    @Config(qualifiers = "ja")
    fun theTipListShowsTheTextOfTheDeviceLanguageElseEnglish() {
        val list = show(TipAdapter(arrayListOf(
            BenefitItem("https://example.com/a.png", mapOf("en" to "Layers", "ja" to "レイヤー"), mapOf("en" to "Stack them"))
        )))

        val row = list.getChildAt(0)
        assertEquals("レイヤー", row.findViewById<TextView>(R.id.ch).text.toString())
        assertEquals("Stack them", row.findViewById<TextView>(R.id.ah).text.toString())
    }

    @Test(expected = JSONException::class)
    fun aTutorialEntryWithoutItsPositionIsRefused() {
        TutorialDetail(JSONObject("""{"image":"a.png","desc":{"en":"d"},"youtube":"x","title":{"en":"t"}}"""))
    }
}
