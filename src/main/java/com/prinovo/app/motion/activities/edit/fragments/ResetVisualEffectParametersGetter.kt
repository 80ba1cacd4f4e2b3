/*
 * Property reference to a visual effect's parameters, used as one step of a lens chain.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef

internal val ResetVisualEffectParametersGetter = KeyableVisualEffectRef::parameters
