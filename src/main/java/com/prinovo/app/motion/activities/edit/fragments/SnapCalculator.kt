/*
 * Matches one element's size against the sizes of other visible elements to produce snap points.
 * recordLengths scans the scene and fills xEntries and yEntries, keyed by element id, with a
 * length and the bounds it came from. snapPoints then filters those maps by the element's size and
 * turns the matching bounds into Snap values, so it finds nothing until recordLengths has run.
 * Entries stay until clear replaces both maps, and later recordLengths calls only add or overwrite
 * ids.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.Axis2D
import com.prinovo.app.motion.scene.Rectangle
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.boundsAtTime
import com.prinovo.app.motion.scene.fractionalTime
import com.prinovo.app.motion.scene.isFinite
import kotlin.math.abs
import app.snap.Edge
import app.snap.Snap
import app.snap.snapToBounds
class SnapCalculator {
  /**
   * Holds per-element horizontal lengths, while yEntries holds the vertical ones; only
   * recordLengths writes them.
   */
  private var xEntries = mutableMapOf<Long, BoundsAndLength>()
  private var yEntries = mutableMapOf<Long, BoundsAndLength>()

  /**
   * When snapping scene element [el] at [time] in the [scene] on
   * axis [targetAxis] the entities in this class can be used to
   * determine snap points.
   */
  fun snapPoints(targetAxis: SnapTarget, scene: Scene, el: SceneElement, 
		 time: Float, quality: Int): List<Snap> {
    val bounds = el.boundsAtTime(scene, time, quality, scene.framesPerHundredSeconds)

    // No snaps are given for non-finite bounds or when neither left < right nor top < bottom; one
    // positive side is enough to continue.
    if (!bounds.isFinite || !(bounds.left < bounds.right || bounds.top < bounds.bottom)) {
      return emptyList()
    }

    val size = bounds.size
    if (!size.x.isFinite() || !size.y.isFinite()) return emptyList()

    if(targetAxis == SnapTarget.BOTH) {
      val width = size.x
      val height = size.y
      // Widths and heights match within 0.01 here, unlike the exact equality used for a single
      // axis.
      val xBounds = xEntries.filter {
         abs(width-it.value.length) < 0.01f
      }
      val yBounds = yEntries.filter {
         abs(height-it.value.length) < 0.01f
      }
      // These are the ids matching on both sides. With any, the result is this element's left and
      // bottom snaps plus those of each such element; otherwise width matches yield bottom snaps
      // and height matches yield left snaps.
      val xBoundKeys = xBounds.keys.toSet().intersect(yBounds.keys)
      val snaps = if(xBoundKeys.isNotEmpty()) {
        listOf(bounds.snapToBounds(Edge.LEFT), 
               bounds.snapToBounds(Edge.BOTTOM)) +
               xBoundKeys.flatMap { id -> xBounds.get(id)?.let {
                 listOf(it.bounds.snapToBounds(Edge.LEFT), 
                        it.bounds.snapToBounds(Edge.BOTTOM))
               } ?: emptyList<Snap>() } 

      } else if(xBounds.isNotEmpty()) {
        listOf(bounds.snapToBounds(Edge.BOTTOM)) +
               xBounds.map { (_, it) -> it.bounds.snapToBounds(Edge.BOTTOM) }
      } else if(yBounds.isNotEmpty()) {
        listOf(bounds.snapToBounds(Edge.LEFT)) +
               yBounds.map { (_, it) -> it.bounds.snapToBounds(Edge.LEFT) }
      } else {
        emptyList<Snap>()
      }
      return snaps
    }

    // BOTH has already returned above, so this else only completes the when.
    val axis = when(targetAxis) {
        SnapTarget.X -> Axis2D.X
        SnapTarget.Y -> Axis2D.Y
        else -> return emptyList()
    }

    // The comparison is exact, so a size of 100.0 does not match a recorded 100.001.
    val bnds = when(axis) {
      Axis2D.X -> xEntries.filter { size.x == it.value.length }
      Axis2D.Y -> yEntries.filter { size.y == it.value.length }
    }
    
    // The element's own edge comes first, then one snap per matching entry: left edges on X,
    // bottom edges on Y.
    return if(bnds.isEmpty()) {
        emptyList() 
    } else { 
      when(axis) {
        Axis2D.X -> {
          listOf(bounds.snapToBounds(Edge.LEFT))+ 
            bnds.map { (_, it) -> 
              val bb = it.bounds
              bb.snapToBounds(Edge.LEFT)           
          }
        }
        Axis2D.Y -> {
          listOf(bounds.snapToBounds(Edge.BOTTOM))+ 
            bnds.map { (_, it) -> 
              val bb = it.bounds
              bb.snapToBounds(Edge.BOTTOM) 
          }
        }
      }
    }
  }

  /**
   * Records lengths of every other renderable element whose inclusive startTime..endTime range
   * contains cur, evaluating each at its own fractionalTime(cur).
   */
  fun recordLengths(targetAxis: SnapTarget, scene: Scene, targetEl: SceneElement, cur: Int, quality: Int) {
    val targetId = targetEl.id
    val framesPerHundredSeconds = scene.framesPerHundredSeconds

    if(targetAxis == SnapTarget.BOTH) {
      scene.elements.forEach { el ->
        val bounds = el.boundsAtTime(scene, el.fractionalTime(cur), quality, framesPerHundredSeconds)
        if(el.type.isRenderable() && el.id != targetId &&
           cur >= el.startTime && cur <= el.endTime &&
           bounds.isNotEmpty) {
          val size = bounds.size
          if (!size.x.isFinite() || !size.y.isFinite()) return@forEach
          // Scale the shorter side by the aspect ratio of the bounds
          val (xlen, ylen) = if(bounds.width > bounds.height) {
            // For example, size 200×100 with width 200 and height 100 gives ylen = 100*200/100 =
            // 200, so both recorded lengths become 200.
            Pair(size.x, size.y*bounds.width/bounds.height)
          } else {
            Pair(size.x*bounds.height/bounds.width, size.y)
          }
          // toInt truncates, so a length of 0.7 counts as 0 and is not recorded; the same rule
          // holds for ylen.
          if(xlen.toInt() > 0) xEntries[el.id] = 
            BoundsAndLength(xlen, bounds)
          if(ylen.toInt() > 0) yEntries[el.id] = 
            BoundsAndLength(ylen, bounds)
        } 
      }
    } else { 
      val axis = when(targetAxis) {
        SnapTarget.X -> Axis2D.X
        SnapTarget.Y -> Axis2D.Y
        else -> return
      }

      scene.elements.forEach { el ->
        if(el.type.isRenderable() && el.id != targetId &&
           cur >= el.startTime && cur <= el.endTime) {
          // On one axis the raw size is recorded, without the aspect scaling or the finite and
          // non-empty checks of the BOTH branch.
          val bounds = el.boundsAtTime(scene, el.fractionalTime(cur), quality, framesPerHundredSeconds)
          val size = bounds.size
          when(axis) {
            Axis2D.X -> if(size.x > 0) xEntries[el.id] = 
              BoundsAndLength(size.x, bounds)
            Axis2D.Y -> if(size.y > 0) yEntries[el.id] = 
              BoundsAndLength(size.y, bounds)
          }
        }
      }
    }
  }

  /**
   * Fresh maps replace the old ones, so snapPoints returns an empty list until recordLengths runs
   * again.
   */
  fun clear() {
    xEntries = mutableMapOf()
    yEntries = mutableMapOf()
  }

  enum class SnapTarget {
    BOTH, 
    X,
    Y,
  }

  /**
   * snapPoints compares its sizes against length, and bounds supplies the edges of the snaps it
   * returns.
   */
  private data class BoundsAndLength(val length: Float, val bounds: Rectangle)

}
