/*
 * Reads Jenkins views and their jobs through the server resource as the host would. views(id).all
 * gives the views, and a view's jobs come from the ReadOnlyEntity that getElementResource wraps
 * around it. The tests check job ids and names, including jobs nested in folders, the permission
 * needed, and the error for an unreachable server.
 */
package jetbrains.youtrack.integration.jenkins.gap

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import jetbrains.charisma.persistent.asUser
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import jetbrains.youtrack.core.security.Permission.ADMIN_READ_APP
import jetbrains.youtrack.core.security.Permission.UPDATE_PROJECT
import jetbrains.youtrack.integration.jenkins.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException

class JenkinsViewsTest {
    private val resource = TestHost.context.getBean(JenkinsServersResource::class.java)
    private val editor = TestHost.user(UPDATE_PROJECT)

    /**
     * Stores a new server on each call, so every lookup works on its own server entity.
     */
    private fun views(url: String) = resource.views(TestHost.server(url).entity.id)

    /** Id and name of each job of the view, as the host reads them from the view's resource. */
    private fun jobs(url: String, view: String) = views(url).let { views ->
        ((views.getElementResource(views.all.first { it.id == view }) as ReadOnlyEntity).entity as JenkinsView).getJobs()
    }.map { it.id to it.name }

    @Test
    fun `lists the views and the jobs of a view`() = asUser(editor) {
        val url = TestHost.jenkins()
        assertEquals(listOf("All", "Backend"), views(url).all.map { it.id }.toList())
        // A job in a folder gets an id joined by / and a name joined by spaced slashes:
        // tools/deploy against tools / deploy.
        assertEquals(listOf("demo-app" to "demo-app", "nightly build" to "nightly build", "tools/deploy" to "tools / deploy"), jobs(url, "All"))
    }

    @Test
    fun `refuses read-only admins, reports an unreachable server and flattens deep folders`() {
        asUser(TestHost.user(ADMIN_READ_APP)) { assertThrows(ForbiddenException::class.java) { views(TestHost.jenkins()) } }
        asUser(editor) {
            val unreachable = views("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
            // The refusal comes only when all is read, not when views is called.
            val e = assertThrows(BadRequestException::class.java) { unreachable.all }
            assertTrue(e.message, e.message!!.startsWith("Failed to fetch views from Jenkins server: "))

            val url = TestHost.jenkins { data ->
                (data["jobs"] as ArrayNode).add(ObjectMapper().readTree("""{"name": "a", "jobs": [{"name": "b", "jobs": [{"name": "c", "builds": []}]}]}"""))
                (data["views"][1]["jobs"] as ArrayNode).removeAll().add("a")
            }
            // Only the leaf c is listed, with its full path, and the folders a and b are not.
            assertEquals(listOf("a/b/c" to "a / b / c"), jobs(url, "Backend"))
        }
    }
}
