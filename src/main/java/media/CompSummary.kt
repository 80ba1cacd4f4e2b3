/*
 * Gives a composition's encode result by reading its summary.
 */
package media

import app.media.EncodeResult
import app.media.MediaComp

fun summaryOf(comp: MediaComp): EncodeResult = comp.summary
