/*
 * Forwards an id to ExportListContract.updateMediaSizeDisplay as a function object.
 */
package app.motion.ui

class MediaSizeDisplayFunction(private val contract: ExportListContract) : (Int) -> Unit
{
    override operator fun invoke(id: Int)
    {
        contract.updateMediaSizeDisplay(id)
    }
}
