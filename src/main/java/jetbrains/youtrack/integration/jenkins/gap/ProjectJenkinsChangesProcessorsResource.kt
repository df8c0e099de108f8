/*
 * Exposes Jenkins change processors through the inherited project changes-processors resource:
 * Spring registers it as a component, it answers under the fixed path below, and its query covers
 * every stored Jenkins processor with no narrowing here.
 */
package jetbrains.youtrack.integration.jenkins.gap

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.integration.gap.ProjectChangesProcessorsResource
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.query.XdQuery
import org.springframework.stereotype.Component

@Component
class ProjectJenkinsChangesProcessorsResource : ProjectChangesProcessorsResource(), PluginResource<Project> {

    override val path = "jenkinsChangesProcessors"

    override val changesProcessors: XdQuery<XdVcsChangeProcessor>
        get() = XdJenkinsChangeProcessor.all()
}
