/*
 * Exposes a Jenkins change processor as a build-server mapping by passing through its server URL,
 * project and default-branch command, and names the integration from view and job, e.g. "Main:
 * build".
 */
package jetbrains.youtrack.jenkins.persistent

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.vcs.BuildServerMappingDTO

class JenkinsMappingDTO(private val processor: XdJenkinsChangeProcessor) : BuildServerMappingDTO {
    override fun getServerUrl(): String = processor.server.url

    override fun getProject(): XdProject = processor.project

    override fun getCommand() = processor.defaultBranchActions.command

    override fun getIntegrationName(): String? = "${processor.view}: ${processor.job}"
}
