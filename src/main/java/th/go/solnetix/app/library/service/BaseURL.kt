/*
 * Builds the app, web and JSON service addresses from one root that is read from a system
 * property.
 */
package th.go.solnetix.app.library.service

/**
 * The server's addresses. All of them hang off one root, the system property `server.url`
 * (default: the stand-in server of stubs/server on this machine), so that a run or a test can
 * point the app at another server.
 */
class BaseURL {
    /**
     * A root without a trailing slash gets one, so root + "app/" always has a separator between
     * its two parts.
     */
    private val root = System.getProperty("server.url", "http://localhost:8765/").let { if (it.endsWith("/")) it else "$it/" }

    /** Pages shown in the app's WebViews. */
    val appURL = root + "app/"

    /** The municipality's web site. */
    val baseurl = root + "web/"

    /** The JSON service: HttpService posts to serviceURL + the function name. */
    val serviceURL = root + "api/"
}
