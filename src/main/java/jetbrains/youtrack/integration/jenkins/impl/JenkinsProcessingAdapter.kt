/*
 * Adapts a Jenkins change processor to the shared build processing: it disables taxidermy, takes
 * the last build date from the processor, and builds notifications from it.
 */
package jetbrains.youtrack.integration.jenkins.impl

import jetbrains.youtrack.integration.jenkins.persistent.JenkinsMappingDTO
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import jetbrains.youtrack.integration.service.ci.BuildProcessingAdapter

class JenkinsProcessingAdapter(val processor: XdJenkinsChangeProcessor, override val action: XdAbstractBranchAction) : BuildProcessingAdapter(processor) {
    override fun hasBuildTaxidermy(): Boolean {
        return false
    }

    // one second past the last processed build
    override fun getLastBuildDate(): Long? {
        // For a stored date of 5000 this returns 6000.
        return processor.jenkinsLastBuildDate + 1000
    }

    override fun toNotificationDTO() = JenkinsMappingDTO(processor)
}
