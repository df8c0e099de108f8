/*
 * Exposes stored Jenkins servers as a REST collection, mapped between XdJenkinsServer and
 * JenkinsServer, and lists the views of one server. Reads need project update or admin read
 * permission, and changes need admin update permission. The views endpoint loads one server,
 * builds a Jenkins client from it and returns its views through JenkinsProjectSequenceResource.
 */
package jetbrains.youtrack.integration.jenkins.gap

import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.find
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsServer
import jetbrains.youtrack.integration.jenkins.impl.jenkinsClientFactory

import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component
@Path("admin/integrations/jenkinsServers")
class JenkinsServersResource : XodusRootEntitySequenceResource<JenkinsServer, XdJenkinsServer>(
        gapStoreProvider,
        SimpleTypeMapping(XdJenkinsServer.Companion, JenkinsServer::class.java)
) {
    override fun assertUpdateAccess() {
        assertAccess(hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
    }

    override fun assertAccess() {
        assertAccess(hasPermission(loggedInUser, Permission.UPDATE_PROJECT) || hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
    }

    /**
     * Lists every XdJenkinsServer, wrapping each one through the type mapping passed to the base
     * resource.
     */
    override fun getAll(): Sequence<DatabaseEntity> = XdJenkinsServer.all().entityIterable.asSequence().map { typeMapping.wrap(it) }


    @Path("{id}/views")
    fun views(@PathParam("id") id: String): SequenceGetter<JenkinsView> {
        // This check is narrower than assertAccess: ADMIN_READ_APP alone does not grant view
        // listing.
        assertAccess(hasPermission(loggedInUser, Permission.UPDATE_PROJECT))
        // An unknown id makes the !! throw instead of returning an empty list.
        val server = transientEntityStore.find(JenkinsServer::class.java, id)!! as JenkinsServer
        val views = JenkinsViews(jenkinsClientFactory.get(server.entity.toXd<XdJenkinsServer>()))
        return JenkinsProjectSequenceResource(views)
    }
}
