/*
 * Adapts an id callback into a call to ExportListContract.onItemClickListener.
 */
package app.motion.ui

class ItemClickFunction(private val contract: ExportListContract) : (Int) -> Unit
{
    override operator fun invoke(id: Int)
    {
        contract.onItemClickListener(id)
    }
}
