package com.prinovo.app.motion.activities.edit.fragments

import android.app.Activity
import android.content.Context
import android.view.View
import dialogs.ProgressDialogs
import androidx.fragment.app.Fragment
import app.motion.ui.ListItem
import app.preview.gesture.InfoPanel
import app.preview.gesture.PopupInfoPanel
import com.prinovo.account.LicenseBenefit
import com.prinovo.app.motion.activities.EditActivity
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneHolder
import com.prinovo.app.motion.scene.elementById
import com.prinovo.app.motion.scene.fractionalTime

/** The editor's state as its panels and helpers read it, from the activity or from a fragment of it. */
object EditFragmentHelper {
    fun getSceneHolder(activity: EditActivity): SceneHolder = activity.sceneHolder
    fun getSceneHolder(fragment: Fragment): SceneHolder? = (fragment.activity as? EditActivity)?.sceneHolder
    fun sceneHolder(fragment: Fragment) = getSceneHolder(fragment)

    fun getScene(activity: EditActivity): Scene? = activity.sceneHolder.scene

    /** The playhead in milliseconds. */
    fun playheadTime(activity: EditActivity): Int = activity.currentTime
    fun currentTime(fragment: Fragment): Int = (fragment.activity as? EditActivity)?.currentTime ?: 0
    fun getCurrentTime(fragment: Fragment) = currentTime(fragment)
    fun sceneTime(fragment: Fragment) = currentTime(fragment)
    fun getSceneTime(fragment: Fragment) = currentTime(fragment)
    fun getPlaybackTime(fragment: Fragment) = currentTime(fragment)

    /** The playhead as a fraction of the selected element's span, the time its keyframes use. */
    fun elementFractionalTime(fragment: Fragment): Float =
        selectedElement(fragment)?.fractionalTime(currentTime(fragment)) ?: 0f
    fun currentFraction(fragment: Fragment) = elementFractionalTime(fragment)
    fun keyframeTime(fragment: Fragment) = elementFractionalTime(fragment)
    fun getKeyframeTime(fragment: Fragment) = elementFractionalTime(fragment)

    /** The frame under the playhead. */
    fun playheadFrame(activity: EditActivity): Int =
        (activity.currentTime.toLong() * activity.sceneHolder.scene.framesPerHundredSeconds / 100_000).toInt()
    fun currentFrame(activity: EditActivity) = playheadFrame(activity)

    fun selectedElement(activity: EditActivity): SceneElement? =
        activity.sceneHolder.selection.selectedElement?.let { elementById(activity.sceneHolder.scene, it) }
    fun selectedElement(fragment: Fragment): SceneElement? = (fragment.activity as? EditActivity)?.let(::selectedElement)
    fun getSelectedElement(fragment: Fragment) = selectedElement(fragment)
    fun currentSelectedElement(fragment: Fragment) = selectedElement(fragment)
    fun findSelectedElement(fragment: Fragment) = selectedElement(fragment)

    /** Replaces the selected element by what [f] makes of it; nothing happens without one. */
    fun updateSelectedElement(fragment: Fragment, f: (Scene, SceneElement) -> SceneElement) {
        val holder = getSceneHolder(fragment) ?: return
        val el = selectedElement(fragment) ?: return
        holder.update(f(holder.scene, el))
    }
    fun updateSceneElement(fragment: Fragment, f: (Scene, SceneElement) -> SceneElement) = updateSelectedElement(fragment, f)
    fun updateElement(fragment: Fragment, f: (Scene, SceneElement) -> SceneElement) = updateSelectedElement(fragment, f)
    fun updateScene(fragment: Fragment, f: (Scene, SceneElement) -> SceneElement) = updateSelectedElement(fragment, f)
    fun applyEdit(fragment: Fragment, f: (Scene, SceneElement) -> SceneElement) = updateSelectedElement(fragment, f)
    fun applyChange(fragment: Fragment, f: (Scene, SceneElement) -> SceneElement) = updateSelectedElement(fragment, f)
    fun runOnUpdate(fragment: Fragment, f: (Scene, SceneElement) -> SceneElement) = updateSelectedElement(fragment, f)

    /** The time panel shown over [activity] while something is dragged on the timeline. */
    fun createInfoPanel(activity: Activity): InfoPanel = PopupInfoPanel(activity)

    /** What runs while the preview is pinched: the editor's preview redrawn on every frame. */
    fun defaultAnimation(context: Context): ProgressDialogs.ActiveAnimation =
        (context as? EditActivity)?.let { ProgressDialogs.FrameLoop(it.findViewById<View>(com.prinovo.motioz.R.id.surfaceView)) }
            ?: ProgressDialogs.IdleGestureState
    fun startSession(fragment: Fragment) = defaultAnimation(fragment.requireActivity())
    fun beginGesture(fragment: Fragment) = startSession(fragment)

    fun currentFrame(fragment: Fragment): Int = (fragment.activity as? EditActivity)?.let(::playheadFrame) ?: 0

    /** Scene pixels under one dp of the screen, as the preview shows the scene now. */
    fun projectPixelsPerDp(fragment: Fragment): Float {
        val activity = fragment.requireActivity() as EditActivity
        val view = activity.findViewById<View>(com.prinovo.motioz.R.id.surfaceView)
        val scene = activity.sceneHolder.scene
        val fit = minOf(view.width / scene.width.toFloat(), view.height / scene.height.toFloat())
        return activity.resources.displayMetrics.density / (fit * activity.sceneHolder.userPreviewMode.zoom)
    }
    fun startAnimation(fragment: Fragment) = startSession(fragment)
    fun startActiveAnimation(fragment: Fragment) = startSession(fragment)
    fun createAnimation(fragment: Fragment) = startSession(fragment)
    fun showProgress(fragment: Fragment) = startSession(fragment)

    /** The element the parameter panels edit: the selected one. */
    fun currentEditTarget(fragment: Fragment) = selectedElement(fragment)
    fun editorFor(fragment: Fragment) = elementFractionalTime(fragment)
    fun showEditProgress(fragment: Fragment) = startSession(fragment)
    fun activeAnimation(fragment: Fragment) = startSession(fragment)

    /** The trial list's rows when no project is open: the benefits a membership gives. */
    fun defaultBenefitItems(fragment: Fragment): List<ListItem> =
        LicenseBenefit.purchaseBenefits().filter { it != LicenseBenefit.PremiumFeatures }.map { ListItem(it) }
}
