/*
 * Pulls new Jenkins builds for one change processor in two steps. tryPrepare reads the job and
 * stored last build id, fetches the newer builds over REST and keeps them in rawBuilds. process
 * then turns them into DTOs, advances the stored build id and date, and passes their commits to
 * vcsChangesService before giving the raw builds to jenkinsBuildsService. process depends on
 * tryPrepare having filled rawBuilds first.
 */
package jetbrains.youtrack.integration.jenkins.impl

import com.offbytwo.jenkins.helper.Range
import com.offbytwo.jenkins.model.Build
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.jenkins.impl.api.JenkinsEntityNotFoundException
import jetbrains.youtrack.integration.jenkins.impl.api.JenkinsRestClient
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.service.pulling.PullAction
import jetbrains.youtrack.integration.service.setProgressMessage
import jetbrains.youtrack.integration.service.setStateMessage
import jetbrains.youtrack.integration.service.vcs.vcsChangesService
import mu.KLogging

class JenkinsPullBuildsWithCommitsAction(private val processor: XdJenkinsChangeProcessor,
                                         private val jenkinsBuildsService: JenkinsBuildsService,
                                         private val restClient: JenkinsRestClient) : PullAction {

  /**
   * Shared state between the two steps; it stays empty until a tryPrepare call gets past
   * getBuilds, so process before that finds no changes.
   */
  private var rawBuilds: List<Build> = emptyList()

  override fun tryPrepare(): Boolean {
    // Only the persistent reads run in this transaction; the REST calls below run outside any
    // transaction.
    val (jobName, jenkinsLastBuildId) = transactional {
      processor.job to processor.jenkinsLastBuildId
    }

    try {
      // The range ends at the gap between the last build number, running or not, and the stored
      // build id, as the newest-first list counts them; e.g. 120 - 115 gives 5.
      val range = Range.build().to(restClient.getJob(jobName).lastBuild.number - jenkinsLastBuildId).build()
      rawBuilds = restClient.getBuilds(jobName, range)
      return true
    } catch (e: JenkinsEntityNotFoundException) {
      transactional {
        processor.logError(e.localizedMessage)
        processor.setStateMessage(e.localizedMessage)
      }
    } catch (e: Exception) {
      transactional {
        processor.logException(e, "Failed to process changes: ${e.message}", true, true)
      }
    }

    // Reached only after a caught exception, and rawBuilds keeps whatever it held before.
    return false
  }

  override fun process() {
    transactional {
      val builds = rawBuilds.map { JenkinsBuildDTO(processor, it) }

      // The highest build id becomes the new stored starting point, e.g. builds 116 to 120 store
      // 120. A build without a start time stores 0, and with no builds maxBy gives null so nothing
      // changes.
      builds.maxBy { it.id }?.let { maxBuild ->
        processor.jenkinsLastBuildId = maxBuild.id.toInt()
        processor.jenkinsLastBuildDate = maxBuild.start ?: 0L
      }

      if (!builds.isEmpty()) {
        processor.logInfo("Processing builds: ${builds.joinToString { build -> build.number ?: "" }}")
      }

      val changes = builds.flatMap { it.changes }

      if (changes.isEmpty()) {
        processor.setProgressMessage(localizer.localizedMsg("XdJenkinsChangeProcessor.No_new_changes_found"))
      } else {
        processor.logInfo("Processing changes: ${changes.joinToString { change -> change.version ?: "" }}")
        // The message names the first and last change versions in list order.
        processor.setProgressMessage(localizer.localizedMsg("XdJenkinsChangeProcessor.Link_issues_with_changes", changes.first().version, changes.last().version))
        vcsChangesService.processChanges(processor, changes.asSequence())
      }

      // Runs in the same transaction as the change processing above, after it.
      jenkinsBuildsService.apply(rawBuilds, processor)
    }
  }

  companion object : KLogging()
}
