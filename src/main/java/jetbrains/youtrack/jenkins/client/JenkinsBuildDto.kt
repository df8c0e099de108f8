/*
 * Turns one Jenkins build into the common build record. It flattens the items of all change sets
 * into change records, resolving each author's full name to a user. It then collects issue ids
 * from the change comments that match the processor's project short name. A SUCCESS result maps to
 * SUCCESSFUL, and any other result maps to FAILED.
 */
package jetbrains.youtrack.jenkins.client

import com.offbytwo.jenkins.model.Build
import com.offbytwo.jenkins.model.BuildResult
import jetbrains.youtrack.integration.build.BuildStatus
import jetbrains.youtrack.integration.build.CommonBuildDTO
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.VcsService
import jetbrains.youtrack.integration.vcs.serviceFactory
import jetbrains.youtrack.jenkins.persistent.XdJenkinsChangeProcessor

class JenkinsBuildDto(private val processor: XdJenkinsChangeProcessor, build: Build) : CommonBuildDTO() {
    val changes: Iterable<JenkinsChangeDto> = build.details().changeSets.flatMap { it.items }.map {
        val (user, reason) = resolveUser(it.author.fullName)
        JenkinsChangeDto(user, reason, it, processor, build.number.toString())
    }

    /**
     * Runs after the changes initializer because Kotlin initializes in declaration order; placing
     * this block above it would leave changes unset when relatedIssues is computed.
     */
    init {
        val details = build.details()
        id = details.number
        number = details.number.toString()
        start = build.details().timestamp
        status = if (build.details().result == BuildResult.SUCCESS) BuildStatus.SUCCESSFUL else BuildStatus.FAILED
        relatedIssues = changes.flatMap { parseIssueIds(it.comment) }.toHashSet()
    }

    /**
     * Asks the VCS service registered for the processor's server to resolve the name, passing the
     * reasons to record when no user or more than one user matches.
     */
    @Suppress("UNCHECKED_CAST")
    private fun resolveUser(name: String): UserResolution =
        (serviceFactory.find(processor.server) as VcsService<XdJenkinsChangeProcessor>).resolveUser(
            processor, name,
            XdNoUserReason.JENKINS_NO_USER,
            XdNoUserReason.JENKINS_USER_NOT_UNIQUE
        )

    private fun parseIssueIds(commitMessage: String): Iterable<String> {
        val regex = Regex("(${processor.project.shortName}-\\d+)")
        // Only the first match is used, and groupValues holds both the whole match and group 1,
        // which are the same text. For example, "ABC-12 and ABC-13" with short name ABC gives
        // ABC-12 twice, and the hash set in init collapses it to one entry.
        return regex.find(commitMessage, 0)?.groupValues ?: emptyList()
    }
}
