/*
 * A Spring component that picks Jenkins processors out of the general VCS change processors and
 * exposes them as JenkinsChangesProcessor resources.
 */
package jetbrains.youtrack.integration.jenkins.gap

import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gap.ChangesProcessorAware
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import org.springframework.stereotype.Component

@Component
class JenkinsChangesProcessorAware : ChangesProcessorAware {
    override fun wrap(processor: XdVcsChangeProcessor): JenkinsChangesProcessor {
        return XodusDatabase.wrap(JenkinsChangesProcessor::class.java, processor.entity) as JenkinsChangesProcessor
    }

    /**
     * Only XdJenkinsChangeProcessor instances match, and wrap casts the result without checking
     * the processor's type itself.
     */
    override fun match(processor: XdVcsChangeProcessor): Boolean {
        return processor is XdJenkinsChangeProcessor
    }
}
