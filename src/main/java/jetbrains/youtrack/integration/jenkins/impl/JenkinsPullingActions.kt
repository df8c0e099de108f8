/*
 * Assembles, per change processor, the ordered pull actions for one Jenkins server. One REST
 * client is created for the instance and shared by every build-pulling action it returns. The list
 * order is the optional last-fetch-start update, then the state message reset, then the build
 * pull.
 */
package jetbrains.youtrack.integration.jenkins.impl

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.jenkins.impl.api.JenkinsClientFactory
import jetbrains.youtrack.integration.jenkins.impl.api.JenkinsRestClient
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsServer
import jetbrains.youtrack.integration.service.pulling.PullAction
import jetbrains.youtrack.integration.service.pulling.ResetStateMessageAction
import jetbrains.youtrack.integration.service.pulling.UpdateLastFetchStart
import jetbrains.youtrack.integration.service.vcsLogger

class JenkinsPullingActions(private val buildsService: JenkinsBuildsService,
                            private val restClientFactory: JenkinsClientFactory,
                            private val server: XdJenkinsServer) {

  /**
   * Created once when the instance is constructed and reused by every forProcessor call.
   */
  private val restClient: JenkinsRestClient = transactional {
    vcsLogger.info("getting client for ${server.url}")
    restClientFactory.get(server)
  }

  /**
   * listOfNotNull drops UpdateLastFetchStart when the flag is false, so the default gives two
   * actions and true gives three.
   */
  fun forProcessor(processor: XdJenkinsChangeProcessor, updateLastFetchStart: Boolean = false): List<PullAction> {
    return listOfNotNull(
      UpdateLastFetchStart(server).takeIf { updateLastFetchStart },
      ResetStateMessageAction(processor),
      JenkinsPullBuildsWithCommitsAction(processor, buildsService, restClient)
    )
  }

}
