/*
 * Spring component that recognises Jenkins change processors and exposes their stored entity as a
 * JenkinsChangesProcessor REST resource.
 */
package jetbrains.youtrack.jenkins.rest

import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gaprest.ChangesProcessorAware
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.jenkins.persistent.XdJenkinsChangeProcessor

import kotlinx.dnq.XdEntity

import org.springframework.stereotype.Component

@Component
public class JenkinsChangesProcessorAware : ChangesProcessorAware {

    fun match(processor: XdVcsChangeProcessor) = processor is XdJenkinsChangeProcessor
    /**
     * Wraps the processor's underlying entity under the Jenkins resource class. It does not call
     * match itself.
     */
    override fun wrap(processor: XdVcsChangeProcessor): JenkinsChangesProcessor = XodusDatabase.wrap(JenkinsChangesProcessor::class.java, (processor as XdEntity).entity)
}
