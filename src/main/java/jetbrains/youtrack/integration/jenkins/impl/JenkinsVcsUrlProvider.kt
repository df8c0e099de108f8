/*
 * Builds relative Jenkins links for changes from the processor's view and job plus the change's id
 * and version, while any request for a pull request link throws UnsupportedOperationException.
 */
package jetbrains.youtrack.integration.jenkins.impl

import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.AbstractVcsUrlProvider

object JenkinsVcsUrlProvider : AbstractVcsUrlProvider<XdJenkinsChangeProcessor>() {
    override fun relativeVcsURL(processor: XdJenkinsChangeProcessor, vcsItem: XdVcsChange): String {
        // With view "main", job "app", id 42 and version "abc", this gives
        // "me/my-views/view/main/job/app/42/last-changes/commit/abc".
        return "me/my-views/view/${processor.view}/job/${processor.job}/${vcsItem.id}/last-changes/commit/${vcsItem.version}"
    }

    override fun relativePullRequestURL(processor: XdJenkinsChangeProcessor, vcsItem: XdPullRequest): String {
        throw UnsupportedOperationException()
    }

}
