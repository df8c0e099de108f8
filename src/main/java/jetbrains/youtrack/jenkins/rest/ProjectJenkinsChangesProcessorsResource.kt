/*
 * Plugs Jenkins change processors into the shared project changes-processors resource by supplying
 * the query of processors and the path segment under which this project plugin resource is
 * exposed.
 */
package jetbrains.youtrack.jenkins.rest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.integration.gaprest.ProjectChangesProcessorsResource
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor

import kotlinx.dnq.query.XdQuery

import org.springframework.stereotype.Component

@Component
class ProjectJenkinsChangesProcessorsResource : ProjectChangesProcessorsResource(), PluginResource<Project> {
    /**
     * Queries every XdJenkinsChangeProcessor, with no project filter applied here.
     */
    override val changesProcessors: XdQuery<XdVcsChangeProcessor>
        get() = XdJenkinsChangeProcessor.all()

    override val path: String = "jenkinsChangesProcessors"
}
