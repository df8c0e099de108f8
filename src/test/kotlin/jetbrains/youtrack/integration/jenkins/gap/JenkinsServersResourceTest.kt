/*
 * Covers the server resource's create, list, get and update calls and the permission each one
 * needs. On creation the test expects socket time-out 300 and enabled true, and it expects the
 * read time-out of 30 that was sent to be kept. An update that sends only a password is expected
 * to leave url, login and time-outs as stored.
 */
package jetbrains.youtrack.integration.jenkins.gap

import jetbrains.charisma.persistent.asUser
import jetbrains.youtrack.core.security.Permission.ADMIN_READ_APP
import jetbrains.youtrack.core.security.Permission.ADMIN_UPDATE_APP
import jetbrains.youtrack.core.security.Permission.UPDATE_PROJECT
import jetbrains.youtrack.integration.jenkins.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import javax.ws.rs.ForbiddenException

class JenkinsServersResourceTest {
    private val resource = TestHost.context.getBean(JenkinsServersResource::class.java)

    private fun incoming(init: JenkinsServer.() -> Unit) = JenkinsServer().apply(init)

    @Test
    fun `adds, lists, reads and updates a server`() = asUser(TestHost.user(ADMIN_UPDATE_APP, ADMIN_READ_APP)) {
        val added = resource.create(incoming { url = "http://127.0.0.1:1/"; login = "admin"; password = "secret"; readTimeOut = 30 })
        assertEquals(listOf("admin", "secret", 300, 30, true), listOf(added.login, added.password, added.socketTimeOut, added.readTimeOut, added.enabled))
        assertTrue(resource.list().any { it.id == added.id && it.url == "http://127.0.0.1:1/" })

        // Only password is set on the incoming server, so the read-back below shows which fields a
        // partial update keeps.
        resource.update(added.id!!, incoming { password = "changed" })
        val read = resource.get(added.id!!)
        assertEquals(listOf("http://127.0.0.1:1/", "admin", "changed", 300, 30), listOf(read.url, read.login, read.password, read.socketTimeOut, read.readTimeOut))
    }

    @Test
    fun `updates need ADMIN_UPDATE_APP and reads UPDATE_PROJECT or ADMIN_READ_APP`() {
        // A separate user with ADMIN_UPDATE_APP creates the server, whose id the users below then
        // work on.
        val id = asUser(TestHost.user(ADMIN_UPDATE_APP)) { resource.create(incoming { url = "http://127.0.0.1:2/"; login = "a"; password = "b" }).id!! }
        asUser(TestHost.user(ADMIN_READ_APP, UPDATE_PROJECT)) {
            assertForbidden { resource.create(incoming { url = "http://127.0.0.1:3/"; login = "a"; password = "b" }) }
            assertForbidden { resource.update(id, incoming { login = "c" }) }
        }
        asUser(TestHost.user(ADMIN_READ_APP)) { assertTrue(resource.list().any { it.id == id }) }
        asUser(TestHost.user(UPDATE_PROJECT)) { assertEquals("a", resource.get(id).login) }
        // ADMIN_UPDATE_APP alone may create but not list, so write and read rights are checked
        // separately.
        asUser(TestHost.user(ADMIN_UPDATE_APP)) { assertForbidden { resource.list() } }
    }

    /**
     * Passes only when call throws ForbiddenException. Any other exception propagates, and a
     * normal return fails with not refused.
     */
    private fun assertForbidden(call: () -> Any) {
        try {
            call()
            throw AssertionError("not refused")
        } catch (e: ForbiddenException) {
        }
    }
}
