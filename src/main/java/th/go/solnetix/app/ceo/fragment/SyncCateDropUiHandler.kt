package th.go.solnetix.app.ceo.fragment

// UI-thread half of SyncCateDropLoader: gets the fragment back from uiThread and fills its
// dropdown from the loader's result.
internal class SyncCateDropUiHandler(private val loader: SyncCateDropLoader, private val result: String) : (GraphFragment) -> Unit {
    override fun invoke(fragment: GraphFragment) {
        fragment.updateCateDrop1(result)
    }
}
