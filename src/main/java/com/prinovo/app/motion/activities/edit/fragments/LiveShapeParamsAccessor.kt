/*
 * Property reference to LiveShapeRef.paramValues, callable as a getter on a ref.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.liveshape.LiveShapeRef

val LiveShapeParamsAccessor = LiveShapeRef::paramValues
