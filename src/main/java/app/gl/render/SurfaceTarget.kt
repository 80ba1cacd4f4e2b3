/*
 * Render target that holds an Android Surface to render onto.
 */
package app.gl.render

import android.view.Surface

class SurfaceTarget(val surface: Surface) : RenderTarget()
