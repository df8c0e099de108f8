package jetbrains.youtrack.integration.jenkins.gap

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import jetbrains.charisma.persistent.asUser
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.security.Permission.ADMIN_READ_APP
import jetbrains.youtrack.core.security.Permission.ADMIN_UPDATE_APP
import jetbrains.youtrack.core.security.Permission.UPDATE_PROJECT
import jetbrains.youtrack.integration.jenkins.TestHost
import jetbrains.youtrack.service.ConnectionToRemoteHostNotAllowedException
import jetbrains.youtrack.service.OutboundConnectionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import stubs.example.keptResponse
import stubs.example.request
import java.net.ServerSocket
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.core.Response

class JenkinsServerTestsResourceTest {
    private val resource = TestHost.context.getBean(JenkinsServerTestsResource::class.java)
    /**
     * Made while the test class is built, after the field above has started the context.
     */
    private val admin = TestHost.user(ADMIN_UPDATE_APP)

    /** Runs the connection test as the host's request would and gives the resumed error message. */
    private fun test(init: JenkinsServer.() -> Unit): String? {
        // Only the callback fills this, when the resource resumes the response, and the cast below
        // expects a Response there.
        var resumed: Any? = null
        val data = JenkinsServerTest().apply { server = JenkinsServer().apply(init) }
        // The test supplies the transaction around the resource call itself.
        transactional { resource.test(keptResponse { resumed = it }, data, request("admin/integrations/jenkinsServerTest")) }
        return ((resumed as Response).entity as JenkinsServerTest).errorMessage
    }

    private fun testData(url: String, password: String = "admin-secret") = test { this.url = url; login = "admin"; this.password = password }

    private fun data(edit: (ObjectNode) -> Unit) = testData(TestHost.jenkins(edit))

    private fun msg(key: String, vararg args: Any?) = localizer.localizedMsg(key, *args)

    @Test
    fun `a stored server is usable with the password left out`() = asUser(admin) {
        val stored = TestHost.server(TestHost.jenkins())
        // Only id, url and login are sent. A null result, the usable case, shows that the id lets
        // the stored password be used.
        assertNull(test { id = stored.entity.id; url = stored.url; login = "admin" })
    }

    @Test
    fun `reports why a server is not usable`() = asUser(admin) {
        assertEquals(msg("JenkinsClient.unauthorized"), testData(TestHost.jenkins(), "wrong"))
        // ServerSocket(0) takes a free port and closes it at once, giving a port that should
        // refuse connections.
        assertEquals(msg("JenkinsClient.connection_failed"), testData("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"))
        // 2.10 is refused, and its message gets 2.10 plus 1.651.3 and 2.15, the two versions the
        // next lines show as accepted.
        assertEquals(msg("JenkinsClient.incompatible_version", "2.10", "1.651.3", "2.15"), data { it.put("version", "2.10") })
        assertNull(data { it.put("version", "1.651.3") })
        assertNull(data { it.put("version", "2.15") })
        // The sample's first plugin entry is the one checked: dropping it gives
        // no_last_changes_plugin, and setting its active flag to false gives the disabled message.
        assertEquals(msg("JenkinsClient.no_last_changes_plugin"), data { (it["plugins"] as ArrayNode).remove(0) })
        assertEquals(msg("JenkinsClient.last_changes_plugin_disabled"), data { (it["plugins"][0] as ObjectNode).put("active", false) })
    }

    @Test
    fun `refuses a test without url, to a refused host or by a non-admin`() {
        val outbound = TestHost.context.getBean(OutboundConnectionManager::class.java)
        asUser(admin) {
            // Without a url the request is refused outright with BadRequestException, instead of a
            // resumed message.
            assertThrows(BadRequestException::class.java) { test { login = "admin"; password = "admin-secret" } }
            outbound.refusedHosts = setOf("127.0.0.1")
            try {
                assertThrows(ConnectionToRemoteHostNotAllowedException::class.java) { testData(TestHost.jenkins()) }
            } finally {
                outbound.refusedHosts = emptySet()
            }
        }
        // ADMIN_READ_APP and UPDATE_PROJECT together are not enough, while the admin above, with
        // ADMIN_UPDATE_APP, passes.
        asUser(TestHost.user(ADMIN_READ_APP, UPDATE_PROJECT)) {
            assertThrows(ForbiddenException::class.java) { testData(TestHost.jenkins()) }
        }
    }
}
