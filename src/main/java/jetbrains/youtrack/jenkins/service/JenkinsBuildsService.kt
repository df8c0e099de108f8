/*
 * Adapts the generic builds integration to Jenkins. The public apply wraps each raw Jenkins Build
 * in a JenkinsBuildDto and passes it, with one shared JenkinsProcessingAdapter, to the inherited
 * apply. The overridden hooks supply the Jenkins VCS service, the Jenkins integration user and
 * localized progress messages written onto the processor. Post-creation processing does nothing,
 * and existing-build matching always reports no match. A top-level property fetches this service
 * from the Spring context by bean name.
 */
package jetbrains.youtrack.jenkins.service

import com.offbytwo.jenkins.model.Build

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.VcsService
import jetbrains.youtrack.integration.service.builds.BuildsIntegrationService
import jetbrains.youtrack.jenkins.client.JenkinsBuildDto
import jetbrains.youtrack.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.jenkins.persistent.XdJenkinsUser

import org.springframework.stereotype.Service

@Service
class JenkinsBuildsService(private val jenkinsService: JenkinsService) : BuildsIntegrationService<JenkinsBuildDto, JenkinsProcessingAdapter>() {

    override fun getVcsService(): VcsService {
        return jenkinsService
    }

    override fun postProcessNewBuild(build: XdBuild, adapter: JenkinsProcessingAdapter, dto: JenkinsBuildDto) {
        // Jenkins builds need no extra processing after creation
    }

    override fun getIntegrationUser(): XdUser {
        return XdJenkinsUser.get()
    }

    override fun startProcessingIssues(adapter: JenkinsProcessingAdapter, dto: JenkinsBuildDto, query: String) {
        // The query and the build number fill the template's placeholders in that order.
        adapter.processor.progressMessage = localizer.localizedMsg("XdJenkinsActionGroup.Process_resolved_issues_for_build_{0}", query, dto.number)
    }

    /**
     * Always false, so no existing build is ever counted as a match for a new one.
     */
    override fun hasMatchesBuild(build: XdBuild, existedBuilds: List<XdBuild>): Boolean = false

    override fun startProcessingRelatedIssues(adapter: JenkinsProcessingAdapter, dto: JenkinsBuildDto) {
        adapter.processor.progressMessage = localizer.localizedMsg("XdJenkinsActionGroup.Process_teamcity_related_issues_for_build_{0}", dto.number)
    }

    fun apply(rawBuilds: List<Build>, processor: XdJenkinsChangeProcessor) {
        // One adapter, built from the processor's default branch actions, serves every build in
        // the list, and builds are handed on in list order.
        val action = JenkinsProcessingAdapter(processor, processor.defaultBranchActions)

        rawBuilds.forEach {
            apply(JenkinsBuildDto(processor, it), action)
        }
    }
}

/**
 * Looked up by bean name on each access; the cast throws if that bean is not a
 * JenkinsBuildsService.
 */
val jenkinsBuildsService: JenkinsBuildsService
    get() = ServiceLocator.getBean("jenkinsBuildsService") as JenkinsBuildsService
