/*
 * Feeds raw Jenkins builds into the shared build integration flow. The apply method wraps each
 * build in a DTO and hands it, with one adapter built from the processor's default branch actions,
 * to the inherited processing. The hooks below report progress by writing a localized message into
 * the processor's progress field. New builds get no extra post-processing.
 */
package jetbrains.youtrack.integration.jenkins.impl

import com.offbytwo.jenkins.model.Build
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsUser
import jetbrains.youtrack.integration.service.VcsCommonService
import jetbrains.youtrack.integration.service.ci.BuildsIntegrationService
import org.springframework.stereotype.Service

@Service
class JenkinsBuildsService(override val vcsCommonService: VcsCommonService) :
    BuildsIntegrationService<JenkinsBuildDTO, JenkinsProcessingAdapter>() {

    override val integrationUser: XdUser
        get() = XdJenkinsUser.get()

    /**
     * Left empty, so new builds get no post-processing after they are created.
     */
    override fun postProcessNewBuild(build: XdBuild, adapter: JenkinsProcessingAdapter, dto: JenkinsBuildDTO) {}

    /**
     * The message receives both the query and the build number as its arguments.
     */
    override fun startProcessingIssues(adapter: JenkinsProcessingAdapter, dto: JenkinsBuildDTO, query: String) {
        adapter.processor.progressMessage = localizer.localizedMsg("XdJenkinsActionGroup.Process_resolved_issues_for_build_{0}", query, dto.number)
    }

    override fun startProcessingRelatedIssues(adapter: JenkinsProcessingAdapter, dto: JenkinsBuildDTO) {
        adapter.processor.progressMessage = localizer.localizedMsg("XdJenkinsActionGroup.Process_teamcity_related_issues_for_build_{0}", dto.number)
    }

    /**
     * Always false, so no existing build is ever treated as a match for the new one.
     */
    override fun hasMatchesBuild(build: XdBuild, existedBuilds: List<XdBuild>): Boolean {
        return false
    }

    fun apply(rawBuilds: List<Build>, processor: XdJenkinsChangeProcessor) {
        // A single adapter serves every build in this call, so all of them use the same branch
        // actions.
        val action = JenkinsProcessingAdapter(processor, processor.defaultBranchActions)
        // Builds are processed one by one in the order of the given list.
        rawBuilds.forEach {
            val buildDTO = JenkinsBuildDTO(processor, it)
            apply(buildDTO, action)
        }
    }
}

val jenkinsBuildsService get() = ServiceLocator.getBean("jenkinsBuildsService") as JenkinsBuildsService
