/*
 * Jenkins flavour of the polling service: each pull builds a fresh JenkinsPullingActions for the
 * server and hands its action list to runAll. The async variants queue that work on the Quartz
 * executor outside any transaction and return at once. The remaining overrides turn a stored
 * change into a DTO with its id, and use the processor's changes-processing option to decide
 * whether a change is attached to an issue and whether its commands run. Every processor passed in
 * is cast to XdJenkinsChangeProcessor, so another type fails with a ClassCastException.
 */
package jetbrains.youtrack.jenkins.service

import jetbrains.charisma.persistent.quartzThreadExecutor
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.VcsPoolingService
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.runAll
import jetbrains.youtrack.jenkins.client.JenkinsChangeDto
import jetbrains.youtrack.jenkins.client.JenkinsClientFactory
import jetbrains.youtrack.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.jenkins.persistent.XdJenkinsChangesProcessingOption
import jetbrains.youtrack.jenkins.persistent.XdJenkinsServer
import jetbrains.youtrack.persistent.XdIssue
import org.springframework.stereotype.Service

@Service
class JenkinsService(private val restClientFactory: JenkinsClientFactory) : VcsPoolingService<XdJenkinsServer>() {
    override val integrationType = "Jenkins"

    override fun getCommit(changesProcessor: XdVcsChangeProcessor, hash: String): CommonChangeDTO? {
        // Returns null for any hash, so no single commit can be looked up through this service.
        return null
    }

    /**
     * Example: project short name P, job build and view v give "Jenkins Integration [P<-build:v]:
     * ".
     */
    override fun getLogPrefix(changesProcessor: XdVcsChangeProcessor) =
        "Jenkins Integration [" +
            "${changesProcessor.project.shortName}<-" +
            "${(changesProcessor as XdJenkinsChangeProcessor).job}:" +
            "${changesProcessor.view}]: "

    override fun asyncPull(server: XdJenkinsServer, processors: Collection<XdVcsChangeProcessor>) {

        // Copied to a list before scheduling, so the job iterates over a fixed snapshot.
        val processorList = processors.toList()
        // read before scheduling, the executor runs outside a transaction
        val url = server.url

        logger.info("[Jenkins Integration] scheduling async pulling of $url")

        quartzThreadExecutor.executeNonTransactional {
            logger.info("[Jenkins Integration] start pulling $url")
            // The processors are pulled one after another on the same executor thread, and an
            // exception from one pull ends the loop for the rest.
            processorList.forEach {
                pull(server, it)
            }
        }
    }

    override fun asyncPull(server: XdJenkinsServer, processor: XdVcsChangeProcessor) {

        processor.logInfo("[Jenkins Integration] scheduling async pulling")

        quartzThreadExecutor.executeNonTransactional {
            val transientStore = DnqUtils.getTransientStore()

            // Only the log call is wrapped, because it touches the persistent processor; pull
            // opens its own transactions through the actions.
            transientStore.transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                processor.logInfo("[Jenkins Integration] start pulling changes")
            }
            pull(server, processor)
        }
    }

    override fun pull(server: XdJenkinsServer, processor: XdVcsChangeProcessor) {
        // Runs only the reset-state and pull-builds actions, without recording a fetch start for
        // the server.
        runAll(pulling(server).forProcessor(processor as XdJenkinsChangeProcessor))
    }

    override fun pull(server: XdJenkinsServer) {
        // Runs the full server list, fetch-start action first.
        runAll(pulling(server).forServer())
    }

    override fun toDto(change: XdVcsChange): JenkinsChangeDto {
        val dto = JenkinsChangeDto()
        tweakChangeDto(change, dto)
        // Set after tweakChangeDto, so this id is the value the DTO ends up with.
        dto.id = change.id.toString()
        return dto
    }

    override fun shouldAttachChange(issue: XdIssue, dto: CommonChangeDTO, changesProcessor: XdVcsChangeProcessor): Boolean {
        // Any option other than DO_NOT_ATTACH lets the change attach to the issue.
        return (changesProcessor as XdJenkinsChangeProcessor).changesProcessingOption !=
            XdJenkinsChangesProcessingOption.DO_NOT_ATTACH
    }

    override fun shouldApplyCommand(issue: XdIssue, dto: CommonChangeDTO, changesProcessor: XdVcsChangeProcessor): Boolean {
        val isRelated = isRelated(issue, dto, changesProcessor)
        val option = (changesProcessor as XdJenkinsChangeProcessor).changesProcessingOption
        // For an issue of another project, commands apply only with the all-projects option; for a
        // related issue either apply-commands option allows them.
        return when {
            // Example: with ATTACH_AND_APPLY_COMMANDS and an unrelated issue this yields false, so
            // the command is skipped even though the change may still be attached.
            !isRelated -> option == XdJenkinsChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS
            else ->
                option == XdJenkinsChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS ||
                    option == XdJenkinsChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS
        }
    }

    /**
     * Each call makes a new instance, whose constructor opens a transaction and gets a new REST
     * client from the factory.
     */
    private fun pulling(server: XdJenkinsServer) =
           JenkinsPullingActions(this, jenkinsBuildsService, restClientFactory, server)
}
