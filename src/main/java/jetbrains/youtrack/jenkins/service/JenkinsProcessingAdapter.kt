/*
 * Feeds one Jenkins change processor's state into generic build processing: the last-build cutoff,
 * the branch action to run and a notification DTO.
 */
package jetbrains.youtrack.jenkins.service

import jetbrains.youtrack.integration.persistence.builds.XdAbstractBranchAction
import jetbrains.youtrack.integration.service.builds.BuildProcessingAdapter
import jetbrains.youtrack.jenkins.persistent.JenkinsMappingDTO
import jetbrains.youtrack.jenkins.persistent.XdJenkinsChangeProcessor

class JenkinsProcessingAdapter(val processor: XdJenkinsChangeProcessor, private val action: XdAbstractBranchAction):BuildProcessingAdapter(processor) {
    /**
     * Offsets the stored last build date by 1000, so a stored 5000 yields 6000.
     */
    override fun getLastBuildDate(): Long? = processor.jenkinsLastBuildDate + 1000

    override fun getAction(): XdAbstractBranchAction = action

    override fun toNotificationDTO(): JenkinsMappingDTO = JenkinsMappingDTO(processor)

    override fun hasBuildTaxidermy(): Boolean = false

}
