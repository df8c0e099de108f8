/*
 * Turns one Jenkins build into the common build record. During construction the DTO reads the
 * build's change sets, maps every change item to a change DTO, and resolves each author to a user
 * through the shared resolution service. It then fills the build id, number, start time, status
 * and related issues from the build details.
 */
package jetbrains.youtrack.integration.jenkins.impl

import com.offbytwo.jenkins.model.Build
import com.offbytwo.jenkins.model.BuildResult
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.service.vcsUserResolutionService
import jetbrains.youtrack.integration.service.ci.BuildStatus
import jetbrains.youtrack.integration.service.ci.CommonBuildDTO

class JenkinsBuildDTO(private val processor: XdJenkinsChangeProcessor, build: Build) : CommonBuildDTO() {

    val changes: Iterable<JenkinsChangeDto>

    /**
     * Uses the Jenkins-specific reasons to record why no user was found or why the match was
     * ambiguous.
     */
    private fun resolveUser(name: String): Pair<XdUser?, XdNoUserReason> {
        return vcsUserResolutionService.resolveUser(name,
            processor, XdNoUserReason.JENKINS_NO_USER, XdNoUserReason.JENKINS_USER_NOT_UNIQUE)
    }

    init {
        // Items from all change sets are merged into one flat list in their original order.
        val remoteChanges = build.details().changeSets.flatMap { it.items }

        changes = remoteChanges.map {
            val (user, userResolution) = resolveUser(it.author.fullName)

            // Every change is tagged with this build's number as its id, not with its own commit
            // id.
            JenkinsChangeDto(user, userResolution, it, processor, build.number.toString())
        }
        id = build.details().number
        number = id.toString()
        start = build.details().timestamp
        // Only a SUCCESS result counts as successful, so any other result, or none, gives FAILED.
        status = if (build.details().result == BuildResult.SUCCESS) BuildStatus.SUCCESSFUL else BuildStatus.FAILED
        // Duplicate issue ids found in several commit comments are kept only once.
        relatedIssues = changes.flatMap { it.comment.extractIssuesIds() }.toHashSet()
    }
}
