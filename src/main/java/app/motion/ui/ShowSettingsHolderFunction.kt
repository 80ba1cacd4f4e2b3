/*
 * Forwards an id to ExportListContract.showSettingsHolder as a function object.
 */
package app.motion.ui

class ShowSettingsHolderFunction(private val contract: ExportListContract) : (Int) -> Unit
{
    override operator fun invoke(id: Int)
    {
        contract.showSettingsHolder(id)
    }
}
