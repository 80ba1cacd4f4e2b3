package com.prinovo.app.motion.activities.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.core.ProjectFiles
import app.export.ProjectImportResult
import app.export.ProjectInfo
import app.feature.FirstOpenInfo
import app.feature.IapPopupInfo
import app.feature.isDueAt
import app.feature.parseFirstOpenInfo
import app.localization.localize
import app.onboarding.BenefitItem
import app.onboarding.ElementLibraryLoader
import app.onboarding.ProjectListFragment
import app.onboarding.ProjectListTabFragment
import app.onboarding.SampleProjectAdapter
import app.onboarding.SampleProjectInfo
import app.onboarding.ScrollOffsetListener
import app.onboarding.TipAdapter
import app.onboarding.TutorialAdapter
import app.onboarding.TutorialCommonGuideItem
import app.onboarding.TutorialDetail
import app.project.share.ProjectHost
import app.project.share.ProjectShareActions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.prinovo.app.motion.activities.MyAccountActivity
import com.prinovo.app.motion.activities.PrivacyPolicyActivity
import com.prinovo.app.motion.activities.PurchaseInduceActivity
import com.prinovo.app.motion.activities.SettingsActivity
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.SceneThumbnailMaker
import com.prinovo.motioz.R
import com.prinovo.motioz.R.id as ViewIds
import org.json.JSONException
import org.json.JSONObject
import projects.observeProjects

/**
 * The home screen: the projects tab and the elements tab, both listing the project files, under the
 * tutorials, sample projects and tips of the back end; the ways into My account and Settings.
 */
class MainActivity : AppCompatActivity(), ProjectHost, ScrollOffsetListener {
    private lateinit var tabs: List<FragmentTab>
    override lateinit var thumbnailMaker: SceneThumbnailMaker
    private var projects: List<ProjectInfo> = listOf()
    override val projectNames get() = projects.map { it.title }
    private val projectsHolder = observeProjects { list ->
        projects = list
        tabs.forEach { it.currentFragmentOf()?.onProjectListRefreshed(list) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        thumbnailMaker = SceneThumbnailMaker("projectListThumbnails", this, 512, 512)
        tabs = listOf(
            FragmentTab(findViewById(ViewIds.projectsContainer), findViewById(ViewIds.projectsTab), findViewById(ViewIds.projectsTabIndicator)) { ProjectListFragment() },
            FragmentTab(findViewById(ViewIds.elementsContainer), findViewById(ViewIds.elementsTab), findViewById(ViewIds.elementsTabIndicator)) { ProjectListTabFragment() }
        )
        for (tab in tabs) tab.button.setOnClickListener { selectTab(tab) }
        selectTab(tabs[0])
        findViewById<View>(ViewIds.myAccountButton).setOnClickListener { startActivity(Intent(this, MyAccountActivity::class.java)) }
        findViewById<View>(ViewIds.settingsButton).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        if (savedInstanceState == null) showStartScreens()
        ElementLibraryLoader.load()
        loadOnboardingLists()
    }

    /**
     * What the home screen opens over itself at start: the new version's features once (the
     * application flags them when it records a newly installed version), the updated privacy policy
     * for a signed-in user who agreed to an older one, and the purchase prompt when the back end's
     * prompt ("iap_popup") is due at this open.
     */
    private fun showStartScreens() {
        if (pendingFlag) {
            pendingFlag = false
            startActivity(Intent(this, NewFeaturePagerActivity::class.java))
        }
        if (FirebaseAuth.getInstance().currentUser != null && AppPreferences.agreedPrivacyPolicyVersion < PrivacyPolicyActivity.POLICY_VERSION) {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java).putExtra("policyUpdate", true))
        }
        val firstOpen = AppPreferences.firstOpenInfo.takeIf { it.isNotEmpty() }?.parseFirstOpenInfo() ?: FirstOpenInfo()
        firstOpen.openCount++
        AppPreferences.firstOpenInfo = firstOpen.toString()
        val prompt = Gson().fromJson(FirebaseRemoteConfig.getInstance().getString("iap_popup"), IapPopupInfo::class.java) ?: IapPopupInfo()
        if (prompt.isDueAt(firstOpen)) {
            startActivity(Intent(this, PurchaseInduceActivity::class.java)
                .putExtra("type", prompt.type)
                .putStringArrayListExtra("content", ArrayList(prompt.content)))
        }
    }

    /** The back end's tutorials, sample projects and tips, each in its row; a row with none stays hidden. */
    private fun loadOnboardingLists() {
        val db = FirebaseFirestore.getInstance()
        db.collection("tutorials").get().addOnSuccessListener { result ->
            val tutorials = result.documents.readEach(::TutorialDetail)
            showList(ViewIds.tutorialList, TutorialAdapter(ArrayList(tutorials.map {
                TutorialCommonGuideItem(it.title.localize(this), it.desc.localize(this), null, null, it.youtube)
            }), this))
        }
        db.collection("sampleProjects").get().addOnSuccessListener { result ->
            val samples = result.documents.readEach(::SampleProjectInfo)
            showList(ViewIds.sampleProjectList, SampleProjectAdapter(ArrayList(samples), ProjectFiles.dpToPx(this, 120f).toInt()) { link ->
                ProjectShareActions.importProject(this, Uri.parse(link), ::onProjectImported)
            })
        }
        db.collection("tips").get().addOnSuccessListener { result ->
            showList(ViewIds.tipList, TipAdapter(ArrayList(result.documents.mapNotNull { it.toObject(BenefitItem::class.java) })))
        }
    }

    /** Each document that [reader] takes; one that it refuses (a missing or mistyped key) is left out. */
    private fun <T> List<DocumentSnapshot>.readEach(reader: (JSONObject) -> T) = mapNotNull {
        try { reader(JSONObject(it.data!!)) } catch (e: JSONException) { null }
    }

    private fun showList(id: Int, adapter: RecyclerView.Adapter<*>) = findViewById<RecyclerView>(id).let {
        it.adapter = adapter
        it.visibility = if (adapter.itemCount > 0) View.VISIBLE else View.GONE
    }

    /** Shows [selected] and hides the other tab; a tab's fragment is made the first time it is shown. */
    private fun selectTab(selected: FragmentTab) {
        for (tab in tabs) {
            tab.container.visibility = if (tab === selected) View.VISIBLE else View.GONE
            tab.indicator?.visibility = if (tab === selected) View.VISIBLE else View.INVISIBLE
            tab.button.isSelected = tab === selected
        }
        if (selected.fragment == null) {
            selected.fragment = selected.fragmentFactory().also {
                supportFragmentManager.beginTransaction().add(selected.container.id, it).commitNow()
            }
            // Before the first resume the fragment has no view yet: onResume lists the projects
            selected.currentFragmentOf()?.onProjectListRefreshed(projects)
        }
        selected.currentFragmentOf()?.notifyScrolled()
    }

    override fun onResume() {
        super.onResume()
        refreshProjects()
    }

    override fun onPause() {
        super.onPause()
        thumbnailMaker.releaseResources()
    }

    override fun onDestroy() {
        super.onDestroy()
        thumbnailMaker.release()
    }

    override fun refreshProjects() {
        tabs.forEach { it.currentFragmentOf()?.setProgressVisible(true) }
        projectsHolder.run()
    }

    override fun onProjectImported(result: ProjectImportResult) = refreshProjects()

    /** The rows show their selection; no action is offered on selected projects yet. */
    override fun setProjects(projects: List<ProjectInfo>) = Unit

    /** The bar over the list casts a shadow once the list is scrolled away from its top. */
    override fun onScrollOffsetChanged(offset: Int) {
        supportActionBar?.elevation = if (offset > 0) ProjectFiles.dpToPx(this, 4f) else 0f
    }
}
