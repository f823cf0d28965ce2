package th.go.solnetix.app.library

import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import th.go.solnetix.app.library.service.HttpService
import th.go.solnetix.app.library.service.JSArrayObject
import th.go.solnetix.app.library.utils.User
import com.pixplicity.easyprefs.library.Prefs
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LibraryLayerTest {
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        server?.stop(0)
        System.clearProperty("server.url")
    }

    /** A loopback server that echoes the path, query and body it got, or answers [code]. */
    private fun serve(code: Int = 200) {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = (ex.requestMethod + " " + ex.requestURI + " " + ex.requestHeaders.getFirst("Content-Type") + " " + body).toByteArray()
            ex.sendResponseHeaders(code, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        s.start()
        server = s
        System.setProperty("server.url", "http://127.0.0.1:" + s.address.port + "/")
    }

    @Test
    fun httpServicePostsTheJsonToTheFunctionAndReturnsTheReply() {
        serve()
        assertEquals("POST /api/categoryList?cmd=informType application/json; charset=utf-8 {\"uid\":\"7\"}",
                HttpService("categoryList?cmd=informType", "{\"uid\":\"7\"}").execute())
    }

    @Test
    fun httpServiceAnswersEmptyOnAnErrorOrWithNoServer() {
        serve(500)
        assertEquals("", HttpService("newsList", "{}").execute())
        server!!.stop(0)
        assertEquals("", HttpService("newsList", "{}").execute())
    }

    @Test
    fun jsArrayObjectGivesObjectsAsJsonAndStringsAsTheyAre() {
        val items = JSArrayObject("[{\"id\":1},\"http://x/a.png\"]").jsObject
        assertEquals(listOf("{\"id\":1}", "http://x/a.png"), items)
        assertTrue(try { JSArrayObject(""); false } catch (e: JSONException) { true })
    }

    @Test
    fun userLoginIsReadBackAndClearingKeepsOtherPrefs() {
        val user = User(RuntimeEnvironment.getApplication())
        Prefs.putString("bookmark_newsList", "1")
        user.login("normal", "7", "สมชาย ใจดี", "a.png", "s@x.th", "0812345678", "สมชาย", "ใจดี", "นาย",
                "", "", "", "", "", "", "admin")
        assertTrue(user.logInState)
        assertEquals("7", user.userId)
        assertEquals("admin", user.getUserClass())
        assertEquals("", user.userCitizenID)
        user.clearUserData()
        assertFalse(user.logInState)
        assertEquals("", user.userId)
        assertEquals("1", Prefs.getString("bookmark_newsList", ""))
    }
}
