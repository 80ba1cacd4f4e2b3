// Stands in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding, served only by Google's
// Maven repository), which Balloon's generated layout bindings implement.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    fun getRoot(): View
}
