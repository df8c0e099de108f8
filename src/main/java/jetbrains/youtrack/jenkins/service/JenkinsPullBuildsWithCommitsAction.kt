/*
 * Pulls the Jenkins builds added since the last sync for one job mapping and links their changes
 * with issues. tryPrepare claims the processor's run slot and fetches the new builds into
 * rawBuilds, and process then reads that list, so a successful tryPrepare has to come before
 * process. process turns each build into a DTO, moves the stored last build id and date forward,
 * hands every change to jenkinsService and passes the raw builds to jenkinsBuildsService.
 * Persistent processor fields are read and written only inside transactional blocks.
 */
package jetbrains.youtrack.jenkins.service

import com.offbytwo.jenkins.helper.Range
import com.offbytwo.jenkins.model.Build
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.service.setProgressMessage
import jetbrains.youtrack.integration.service.setStateMessage
import jetbrains.youtrack.integration.vcs.PullAction
import jetbrains.youtrack.integration.vcs.progressStateHolder
import jetbrains.youtrack.jenkins.client.JenkinsBuildDto
import jetbrains.youtrack.jenkins.client.JenkinsChangeDto
import jetbrains.youtrack.jenkins.client.JenkinsEntityNotFoundException
import jetbrains.youtrack.jenkins.client.JenkinsRestClient
import jetbrains.youtrack.jenkins.persistent.XdJenkinsChangeProcessor
import mu.KLogging

class JenkinsPullBuildsWithCommitsAction(
        private val processor: XdJenkinsChangeProcessor,
        private val jenkinsService: JenkinsService,
        private val jenkinsBuildsService: JenkinsBuildsService,
        private val restClient: JenkinsRestClient): PullAction {
    /**
     * Stays empty until tryPrepare fetches builds, so process without a prepare handles nothing.
     */
    private var rawBuilds: List<Build> = emptyList()
    /**
     * Set only when startRun grants the slot; runAction reads it to decide whether to call endRun.
     */
    private var running = false

    override fun runAction() {
        try {
            super.runAction()
        } finally {
            // startRun in tryPrepare marks this processor as running, so endRun must run even when
            // preparation or processing throws, or later invocations are skipped as already
            // running; a run that did not get the slot leaves it to the run that holds it.
            if (running) progressStateHolder.endRun(processor)
        }
    }

    override fun tryPrepare(): Boolean {
        // True means stop: either the mapping is disabled, which sets a progress message, or
        // another run already holds the slot.
        val startStop: Boolean = transactional {
            if (!processor.enabled) {
                processor.setProgressMessage(localizer.localizedMsg("XdJenkinsChangeProcessor.Build_server_mapping_is_disabled"))
                true
            } else if (progressStateHolder.startRun(processor)) {
                running = true
                false
            } else {
                processor.logInfo("Jenkins integration for ${processor.server.url} ${processor.view} ${processor.job} is already running, skipping invocation")
                true
            }
        }!!
        if (startStop) {
            return false
        }
        // The job name and stored id are read in their own transaction, so the REST calls below
        // run outside any transaction.
        val (jobName, jenkinsLastBuildId) = transactional {
            Pair(processor.job, processor.jenkinsLastBuildId)
        }!!
        try {
            // Range upper bound is the number of builds since the stored id, running ones included
            // as the newest-first list counts them, e.g. last 120 and stored 115 give 5; a stored
            // id of 0 fetches every build.
            val range = Range.build().to(restClient.getJob(jobName).lastBuild.number - jenkinsLastBuildId)
                    .build()
            rawBuilds = restClient.getBuilds(jobName, range)
        } catch (e: JenkinsEntityNotFoundException) {
            transactional {
                processor.logError(e.localizedMessage)
                processor.setStateMessage(e.localizedMessage)
            }
            return false
        } catch (e: Exception) {
            transactional {
                processor.logException(e, "Failed to process changes: ${e.message}", includeStackTrace = true,
                        show = true)
            }
            return false
        }
        return true
    }

    override fun process() {
        transactional {
            val builds: List<JenkinsBuildDto> = rawBuilds.map { JenkinsBuildDto(processor, it) }

            // The highest build id becomes the stored id, e.g. builds 116 to 120 store 120; an
            // empty list leaves the id and date unchanged, and a null start stores date 0.
            val lastBuild = builds.maxBy { it.id.toLong() }
            if (lastBuild != null) {
                processor.jenkinsLastBuildId = lastBuild.id.toInt()
                processor.jenkinsLastBuildDate = lastBuild.start ?: 0
            }
            if (builds.isNotEmpty()) {
                jenkinsService.logInfo(processor, "Processing builds: ${builds.joinToString { it.number ?: "" }}")
            }

            // Changes are joined in build order, and the first and last versions name the range in
            // the progress message.
            val changes: List<JenkinsChangeDto> = builds.flatMap { it.changes }
            if (changes.isEmpty()) {
                processor.setProgressMessage(localizer.localizedMsg("XdJenkinsChangeProcessor.No_new_changes_found"))
            } else {
                jenkinsService.logInfo(processor, "Processing changes: ${changes.joinToString { it.version ?: "" }}")

                processor.setProgressMessage(localizer.localizedMsg("XdJenkinsChangeProcessor.Link_issues_with_changes",
                        changes.first().version, changes.last().version))
                changes.forEach {
                    // Each change is flushed before the next one is processed.
                    jenkinsService.processChange(processor, it)
                    flush()
                }
            }
            // Gets the raw builds, not the DTOs, and runs with setSynchronizedAt even when no
            // changes were found.
            jenkinsBuildsService.apply(rawBuilds, processor)
            jenkinsService.setSynchronizedAt(processor)
        }
    }

    companion object: KLogging()
}
