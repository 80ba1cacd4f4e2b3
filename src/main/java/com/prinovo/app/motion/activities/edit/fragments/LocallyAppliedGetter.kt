/*
 * Property reference to the locallyApplied flag; ApplyValueToSceneLambda uses it as the last step
 * of the lens it sets.
 */
package com.prinovo.app.motion.activities.edit.fragments

import com.prinovo.app.motion.scene.visualeffect.KeyableVisualEffectRef

internal val locallyAppliedGetter = KeyableVisualEffectRef::locallyApplied
