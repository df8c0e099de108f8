/*
 * Builds the ordered lists of pull actions that fetch Jenkins builds for one server. The
 * constructor gets a single REST client inside a transient-store transaction, and every
 * pull-builds action made by this instance shares that client. forServer starts with an action
 * that records the fetch start, then adds a reset-state action and a pull-builds action for each
 * legible Jenkins processor; forProcessor gives that pair for one processor.
 */
package jetbrains.youtrack.jenkins.service

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.integration.service.AbstractVcsService
import jetbrains.youtrack.integration.vcs.PullAction
import jetbrains.youtrack.integration.vcs.ResetStateMessageAction
import jetbrains.youtrack.integration.vcs.UpdateLastFetchStart
import jetbrains.youtrack.jenkins.client.JenkinsClientFactory
import jetbrains.youtrack.jenkins.client.JenkinsRestClient
import jetbrains.youtrack.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.jenkins.persistent.XdJenkinsServer

class JenkinsPullingActions(private val service: JenkinsService, private val buildsService: JenkinsBuildsService,
                            private val restClientFactory: JenkinsClientFactory,
                            private val server: XdJenkinsServer) {

    /**
     * Created once per instance, so every JenkinsPullBuildsWithCommitsAction built here uses this
     * same client.
     */
    private val restClient: JenkinsRestClient

    init {

        val transientStore = DnqUtils.getTransientStore()
        // The logging reads server.url, a persistent property, so it and the factory call run
        // inside a transaction.
        restClient = transientStore.transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            AbstractVcsService.logger.info("getting client for " + server.url)

            restClientFactory.get(server)
        }
    }

    fun forServer(): List<PullAction> {

        // The fetch-start action is the first inner list, so it stays first after flattening.
        val result = arrayListOf<List<PullAction>>(listOf(
            UpdateLastFetchStart(server)))

        val transientStore = DnqUtils.getTransientStore()

        transientStore.transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            // Processors of any other type are dropped, so only Jenkins processors get actions.
            server.getLegibleProcessors().filterIsInstance<XdJenkinsChangeProcessor>()
                .mapTo(result) {
                    forProcessor(it)
                }
        }

        // Example: with two Jenkins processors this returns 1 + 2 × 2 = 5 actions.
        return result.flatten()
    }

    fun forProcessor(processor: XdJenkinsChangeProcessor): List<PullAction> {

        // The state message is reset before the builds are pulled for the same processor.
        return listOf(
            ResetStateMessageAction(processor),
            JenkinsPullBuildsWithCommitsAction(processor, service, buildsService, restClient))
    }
}
