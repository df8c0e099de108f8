/*
 * Fetches a Jenkins server's views and acts as the client supplier handed to each JenkinsView it
 * creates.
 */
package jetbrains.youtrack.integration.jenkins.gap

import javax.ws.rs.BadRequestException

import jetbrains.youtrack.integration.jenkins.impl.api.JenkinsRestClient

import mu.KLogging

class JenkinsViews(val rest: JenkinsRestClient) : () -> JenkinsRestClient {

    fun all(): Sequence<JenkinsView> {
        try {
            // The whole view list is fetched before it becomes a sequence, so errors surface
            // inside this try rather than during iteration.
            return rest.basicViews.map { JenkinsView(it.name, it, this) }.asSequence()
        } catch (e: Exception) {
            logger.warn("Failed to fetch views from Jenkins server", e)
            throw BadRequestException("Failed to fetch views from Jenkins server: ${e.message ?: "unknown cause"}")
        }
    }

    override fun invoke(): JenkinsRestClient = rest

    companion object : KLogging()
}
