/*
 * Handles an admin POST that checks whether posted Jenkins server settings can connect. After
 * requiring admin update permission, it builds a client from the posted URL, login, password,
 * timeouts and optional SSL key, then aborts the transactional session before calling
 * testConnection. The same posted object is returned as JSON, with errorMessage set to the test
 * result.
 */
package jetbrains.youtrack.integration.jenkins.gap

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Resource
import jetbrains.mps.webr.rpc.rest.filter.runtime.TransactionalResourceFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.require
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.jenkins.impl.jenkinsClientFactory

import kotlinx.dnq.toXd

import org.glassfish.jersey.server.ContainerRequest
import org.springframework.stereotype.Component

@Component
@Path("admin/integrations/jenkinsServerTest")
class JenkinsServerTestsResource : Resource<JenkinsServerTest> {

    @POST
    fun test(@Suspended response: AsyncResponse, testData: JenkinsServerTest, @Context request: ContainerRequest) {
        assertAccess(hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))

        val server = testData.server
        // The SSL key is looked up only when the request supplies a non-null sslKey; otherwise the
        // client is built with no key.
        val sslKey = if (server.provides(JenkinsServer::sslKey) && server.sslKey != null) server.sslKey?.find() else null

        require(server, JenkinsServer::url)
        require(server, JenkinsServer::login)
        // The !! throws if getFromPojoOrFind returns null, so a missing password fails the
        // request.
        val password = getFromPojoOrFind(server, JenkinsServer::password, true)!!
        // Timeouts not supplied in the request are passed to the client as 0.
        val socketTimeOut = if (server.provides(JenkinsServer::socketTimeOut)) server.socketTimeOut else 0
        val readTimeOut = if (server.provides(JenkinsServer::readTimeOut)) server.readTimeOut else 0

        val client = jenkinsClientFactory.get(
                server.url!!,
                server.login!!,
                password,
                readTimeOut,
                socketTimeOut,
                sslKey?.entity?.toXd<XdStorageEntry>()
        )
        // The session is aborted before the remote call, so the connection test runs after the
        // request's transaction has ended.
        TransactionalResourceFilter.abortSession(request)
        testData.errorMessage = client.testConnection()
        response.resume(Response.ok(testData).type("application/json").build())
    }
}
