/*
 * Maps a WeakReference to its Fragment, yielding null once the referent has been cleared or
 * garbage-collected.
 */
package com.prinovo.app.motion.activities

import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

/**
 * Extracts a [Fragment] from a [WeakReference].
 */
object FragmentRefGetter : (WeakReference<Fragment>) -> Fragment? {
    override fun invoke(ref: WeakReference<Fragment>): Fragment? {
        return ref.get()
    }
}
