/*
 * Persists a Jenkins job's change-processing settings and its build-tracking progress. The
 * companion's new creates a processor that starts enabled, with two branch-action entities sharing
 * the default build mapping query, and resets tracking before running the caller's init. Before
 * each flush, both action sets are checked against the project, and a changed job resets the
 * tracked build id.
 */
package jetbrains.youtrack.jenkins.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.persistence.BuildProcessor
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.buildsProvider
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp

class XdJenkinsChangeProcessor(entity: Entity) : XdVcsChangeProcessor(entity), BuildProcessor {

    companion object : XdNaturalEntityType<XdJenkinsChangeProcessor>("JenkinsChangesProcessor", LegacyStoreContainer) {
        override fun new(init: XdJenkinsChangeProcessor.() -> Unit): XdJenkinsChangeProcessor {
            // The processor@ label lets the nested branch-action builders link back to this
            // processor, because inside them this refers to the action.
            return super.new processor@{
                enabled = true
                val defaultBuildMappingQuery = buildsProvider.getDefaultBuildMappingQuery()
                // Default-branch builds process both related and matching issues, while the
                // feature-branch set below starts with both switched off.
                defaultBranchActions = XdJenkinsBranchAction.new {
                    buildProcessor = this@processor
                    processRelatedIssues = true
                    query = defaultBuildMappingQuery
                    processMatchingIssues = true
                }
                featureBranchActions = XdJenkinsBranchAction.new {
                    buildProcessor = this@processor
                    processRelatedIssues = false
                    query = defaultBuildMappingQuery
                    processMatchingIssues = false
                }
                changesProcessingOption = XdJenkinsChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS
                reset()
                // init runs last, so callers can override any default set above, including the
                // reset build id.
                init()
            }
        }
    }

    var job by xdRequiredStringProp()
    var view by xdRequiredStringProp()
    var jenkinsLastBuildId by xdIntProp()
    var jenkinsLastBuildDate by xdLongProp()

    var defaultBranchActions by xdLink1(XdJenkinsBranchAction, onDelete = OnDeletePolicy.CASCADE)
    /**
     * Only the feature actions are optional, and both sets are deleted with the processor.
     */
    var featureBranchActions by xdLink0_1(XdJenkinsBranchAction, onDelete = OnDeletePolicy.CASCADE)

    var changesProcessingOption by xdLink1(XdJenkinsChangesProcessingOption)

    override fun beforeFlush() {
        super.beforeFlush()
        defaultBranchActions.assertMatchesProject(project)
        featureBranchActions?.assertMatchesProject(project)
        if (hasChanges(XdJenkinsChangeProcessor::job)) {
            // The stored build id was tracked for the previous job, so it goes back to -1.
            reset()
        }
    }

    fun reset() {
        jenkinsLastBuildId = -1
    }

    override fun getChangeUrl(changeDto: CommonChangeDTO): String {
        // This builds a relative path with no server part: view main, job app, change id 42 and
        // version abc give me/my-views/view/main/job/app/42/last-changes/commit/abc.
        return "me/my-views/view/$view/job/$job/${changeDto.id}/last-changes/commit/${changeDto.version}"
    }
}
