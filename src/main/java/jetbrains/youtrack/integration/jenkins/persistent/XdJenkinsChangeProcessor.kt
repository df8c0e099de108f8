/*
 * Persists a Jenkins job and view as a change processor that also serves as a build processor.
 * Creating one through the companion builds two owned branch-action entities, both using the
 * builds provider's default query and related-issues filter. The default-branch actions process
 * both related and matching issues; the feature-branch actions process neither. The last build id
 * is set to -1 on creation and again at flush whenever the job changes. Before flush, both branch
 * actions are checked against the processor's project.
 */
package jetbrains.youtrack.integration.jenkins.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.ci.BuildProcessor
import jetbrains.youtrack.integration.service.ci.getBuildsProvider
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.util.hasChanges

class XdJenkinsChangeProcessor(entity: Entity) : XdVcsChangeProcessor(entity), BuildProcessor {

    companion object : XdNaturalEntityType<XdJenkinsChangeProcessor>("JenkinsChangesProcessor", LegacyStoreContainer) {
        override fun new(init: XdJenkinsChangeProcessor.() -> Unit): XdJenkinsChangeProcessor {
            return super.new {
                enabled = true
                val defaultActions = XdJenkinsBranchAction.new()
                defaultActions.buildProcessor = this
                defaultActions.processRelatedIssues = true
                val defaultBuildMappingQuery = getBuildsProvider().defaultBuildMappingQuery
                defaultActions.query = defaultBuildMappingQuery
                defaultActions.relatedIssuesQueryFilter = getBuildsProvider().defaultRelatedIssuesQueryFilter
                defaultActions.processMatchingIssues = true
                defaultBranchActions = defaultActions

                val featureActions = XdJenkinsBranchAction.new()
                featureActions.buildProcessor = this
                featureActions.processRelatedIssues = false
                featureActions.query = defaultBuildMappingQuery
                featureActions.relatedIssuesQueryFilter = getBuildsProvider().defaultRelatedIssuesQueryFilter
                featureActions.processMatchingIssues = false
                featureBranchActions = featureActions
                changesProcessingOption = XdJenkinsChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS

                // reset runs before init, so a caller's init can still set its own last build id.
                reset()

                // Runs last, so any value the caller sets overrides the defaults above.
                init()
            }

        }
    }

    var job by xdRequiredStringProp()
    var view by xdRequiredStringProp()

    /**
     * Set to -1 by reset.
     */
    var jenkinsLastBuildId by xdIntProp()
    var jenkinsLastBuildDate by xdLongProp()

    /**
     * With CASCADE, deleting this processor also deletes its branch actions.
     */
    var defaultBranchActions by xdLink1(XdJenkinsBranchAction, onDelete = OnDeletePolicy.CASCADE)
    var featureBranchActions by xdLink0_1(XdJenkinsBranchAction, onDelete = OnDeletePolicy.CASCADE)

    var changesProcessingOption by xdLink1(XdJenkinsChangesProcessingOption)

    /**
     * For job "build" and view "all" this gives the server url followed by "[build:all]".
     */
    override val debugDestinationUrl: String
        get() = "${server.url}[$job:$view]"

    /**
     * Editing job or view counts as sensitive on top of the inherited checks.
     */
    override val hasSensitiveChanges: Boolean get() = super.hasSensitiveChanges || hasChanges(XdJenkinsChangeProcessor::job) || hasChanges(XdJenkinsChangeProcessor::view)

    override val logPrefix: String
        get() = "Jenkins Integration [${project.shortName}<-$job:$view]: "

    override fun beforeFlush() {
        super.beforeFlush()
        defaultBranchActions.assertMatchesProject(project)
        // Feature-branch actions are optional, so they are checked only when present.
        featureBranchActions?.assertMatchesProject(project)
        // the remembered build id belongs to the previous job
        if (this.hasChanges(XdJenkinsChangeProcessor::job)) {
            reset()
        }
    }

    fun reset() {
        jenkinsLastBuildId = -1
    }
}
