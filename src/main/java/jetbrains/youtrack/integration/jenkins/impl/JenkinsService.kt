/*
 * Schedules and runs pulling of Jenkins data for a server's change processors, and decides whether
 * pulled changes attach to issues and apply commands. The async variants hand the work to
 * quartzThreadExecutor without a transaction. Each processor is then run through executeProcessing
 * as XdJenkinsUser, which runs the actions that pulling builds for that server.
 */
package jetbrains.youtrack.integration.jenkins.impl

import jetbrains.charisma.persistent.quartzThreadExecutor
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.jenkins.impl.api.JenkinsClientFactory
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangesProcessingOption
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsServer
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsUser
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.VcsPoolingService
import jetbrains.youtrack.integration.service.pulling.runAll
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import org.springframework.stereotype.Service

@Service
class JenkinsService(private val restClientFactory: JenkinsClientFactory)
    : VcsPoolingService<XdJenkinsServer, XdJenkinsChangeProcessor>() {
    override val integrationType = XdJenkinsServer.TYPE
    override val urlProvider = JenkinsVcsUrlProvider
    override val entityType = XdJenkinsChangeProcessor

    /**
     * Always returns null, so no change is ever found by its hash here.
     */
    override fun tryFindChange(processor: XdJenkinsChangeProcessor, hash: String): CommonChangeDTO? = null

    override fun asyncPull(server: XdJenkinsServer, processors: Collection<XdJenkinsChangeProcessor>) {
        // Copied to a list before scheduling, so the background task iterates the processors as
        // they were when the pull was requested.
        val processorsList = processors.toList()

        // Read once before scheduling and reused by the background task's log line.
        val url = server.url
        logger.info("[$integrationType Integration] scheduling async pulling of $url")
        quartzThreadExecutor.executeNonTransactional {
            logger.info("[$integrationType Integration] start pulling $url")
            processorsList.forEach { pull(server, it) }
        }
    }

    override fun asyncPull(server: XdJenkinsServer, processor: XdJenkinsChangeProcessor) {
        processor.logInfo("[$integrationType Integration] scheduling async pulling")
        quartzThreadExecutor.executeNonTransactional {
            // The task starts with no transaction, so this log call gets its own transactional
            // block; pull is then called outside it.
            transactional {
                processor.logInfo("[$integrationType Integration] start pulling changes")
            }
            pull(server, processor)
        }
    }

    override fun pull(server: XdJenkinsServer, processor: XdJenkinsChangeProcessor) {
        executeProcessing(processor, XdJenkinsUser, false) {
            runAll(pulling(server).forProcessor(processor))
        }
    }

    override fun pull(server: XdJenkinsServer) {
        // Processors are read inside a transaction, then each one is processed in its own
        // executeProcessing call.
        val processors = transactional {
            server.legibleProcessors.filterIsInstance<XdJenkinsChangeProcessor>()
        }

        processors.forEachIndexed { i, processor ->
            executeProcessing(processor, XdJenkinsUser, false) {
                // The second argument is true only for the first processor; with three processors,
                // only index 0 passes true.
                runAll(pulling(server).forProcessor(processor, i == 0))
            }
        }
    }

    /**
     * tweakChangeDto fills the DTO from the change, then id is set to the change's id as a string.
     */
    override fun mapChange(change: XdVcsChange): JenkinsChangeDto = JenkinsChangeDto().let {
        tweakChangeDto(change, it)
        it.id = change.id.toString()
        return it
    }

    /**
     * Attaching needs both the base rule and a processing option other than DO_NOT_ATTACH.
     */
    override fun shouldAttachChange(issue: XdIssue, processor: XdJenkinsChangeProcessor): Boolean {
        return super.shouldAttachChange(issue, processor) &&
                processor.changesProcessingOption != XdJenkinsChangesProcessingOption.DO_NOT_ATTACH
    }

    override fun shouldApplyCommand(
            issue: XdIssue,
            processor: XdJenkinsChangeProcessor
    ): Boolean = when {
        // For an issue of another project, commands apply only with the all-projects option; for a
        // related issue either apply option is enough.
        !processor.isRelatedFor(issue) ->
            processor.changesProcessingOption == XdJenkinsChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS
        else ->
            processor.changesProcessingOption in listOf(
                    XdJenkinsChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS,
                    XdJenkinsChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS
            )
    }

    /**
     * Builds a new JenkinsPullingActions on each call, sharing the inherited jenkinsBuildsService
     * and the client factory.
     */
    fun pulling(server: XdJenkinsServer): JenkinsPullingActions =
            JenkinsPullingActions(jenkinsBuildsService, restClientFactory, server)
}
