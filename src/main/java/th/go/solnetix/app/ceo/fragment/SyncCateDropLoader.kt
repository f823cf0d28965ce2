package th.go.solnetix.app.ceo.fragment

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import th.go.solnetix.app.library.service.HttpService

// Runs the request in the background and hands the response to the UI thread.
internal class SyncCateDropLoader(private val fragment: GraphFragment, private val httpService: HttpService) : (AnkoAsyncContext<GraphFragment>) -> Unit {
    override fun invoke(self: AnkoAsyncContext<GraphFragment>) {
        // Blocking call that runs off the main thread here; moving it into the UI handler would
        // freeze the screen.
        val result = httpService.execute()
        self.uiThread(SyncCateDropUiHandler(this, result))
    }
}
