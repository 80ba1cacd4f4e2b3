/*
 * Property reference to a visual effect's parameters; Vec3DLongClickListener uses it as the step
 * after the effect lens.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef

internal val VisualEffectParametersGetter = KeyableVisualEffectRef::parameters
