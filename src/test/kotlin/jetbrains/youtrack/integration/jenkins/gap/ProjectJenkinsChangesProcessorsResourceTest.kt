/*
 * Drives the project mapping resource through create, list and update, with incoming processors
 * built as the host's REST layer would build them, then reads back the stored
 * XdJenkinsChangeProcessor. The first test checks the values a new mapping gets, and that
 * switching the job drops the remembered last build. The second checks that update applies only
 * what the incoming object sends. A null lastBuild resets the id to -1, and a null feature group
 * removes the group. A sent feature group is made as a new entity, while a sent default group
 * updates the existing one in place.
 */
package jetbrains.youtrack.integration.jenkins.gap

import com.fasterxml.jackson.databind.node.ArrayNode
import jetbrains.charisma.persistent.asUser
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission.UPDATE_PROJECT
import jetbrains.youtrack.integration.jenkins.TestHost
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangesProcessingOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.example.incomingProcessor

class ProjectJenkinsChangesProcessorsResourceTest {
    private val resource = TestHost.context.getBean(ProjectJenkinsChangesProcessorsResource::class.java)

    private fun incoming(init: JenkinsChangesProcessor.() -> Unit) = JenkinsChangesProcessor().apply(init)

    private fun group(init: JenkinsActionGroup.() -> Unit) = JenkinsActionGroup().apply(init)

    /**
     * single() fails if the project has more or fewer than one mapping.
     */
    private fun stored(project: XdProject) = resource.list(project).single() as JenkinsChangesProcessor

    @Test
    fun `creates, lists and updates a project's mapping`() = asUser(TestHost.user(UPDATE_PROJECT)) {
        val project = TestHost.projects()
        // "idle" has no builds, so the pull after the job change finds none to remember
        val server = TestHost.server(TestHost.jenkins { (it["jobs"] as ArrayNode).addObject().put("name", "idle").putArray("builds") })
        // Only the default branch actions are sent, with the command Fixed.
        val id = resource.create(project, incomingProcessor(server.entity.id, "All", "demo-app", "ATTACH", "Fixed")).id!!

        val listed = stored(project)
        val default = listed.defaultBranchActions!!
        val feature = listed.featureBranchActions!!
        // The default branch is expected to process related and matching issues and the feature
        // branch neither, though only a command was sent.
        assertEquals(listOf(server.url, "All", "demo-app", "ATTACH", "Fixed", true, true, false, false),
                listOf(listed.server?.url, listed.jenkins.view.id, listed.jenkins.job.id, listed.changesProcessingOption?.xdEntity?.name,
                        default.command, default.processRelatedIssues, default.processMatchingIssues,
                        feature.processRelatedIssues, feature.processMatchingIssues))

        // Sets the last build id directly, to see it surface as lastBuild number 3 and then vanish
        // after the job change.
        transactional { (listed.xdEntity as XdJenkinsChangeProcessor).jenkinsLastBuildId = 3 }
        assertEquals("3", stored(project).jenkins.lastBuild?.number)
        // Sends only the job. View, server and option are null, and the stored view is expected to
        // stay All.
        resource.update(project, id, incomingProcessor(null, null, "idle", null, null))
        val updated = stored(project)
        assertEquals(listOf("idle", "All", null), listOf(updated.jenkins.job.id, updated.jenkins.view.id, updated.jenkins.lastBuild?.number))
    }

    @Test
    fun `updateFrom applies only what is sent`() = asUser(TestHost.user(UPDATE_PROJECT)) {
        val project = TestHost.projects()
        val xd = TestHost.processor(TestHost.server("http://127.0.0.1:1/"), project)
        // A last build id other than -1, so the updates below can show whether they keep it or
        // reset it.
        transactional { xd.jenkinsLastBuildId = 3 }
        val pid = xd.entity.id
        val defaultId = xd.defaultBranchActions.entity.id
        val featureId = xd.featureBranchActions!!.entity.id

        // The option is sent by the id of the ATTACH entity.
        val attach = JenkinsChangesProcessingOption().apply { id = XdJenkinsChangesProcessingOption.ATTACH.entity.id }
        // Only the option is sent, so view, job, last build id and both action groups must stay,
        // the groups keeping their entity ids.
        resource.update(project, pid, incoming { changesProcessingOption = attach })
        assertEquals(listOf("ATTACH", "All", "demo-app", 3, defaultId, featureId),
                listOf(xd.changesProcessingOption.name, xd.view, xd.job, xd.jenkinsLastBuildId, xd.defaultBranchActions.entity.id, xd.featureBranchActions?.entity?.id))

        // Overriding lastBuild with null resets the stored id to -1 while the job stays. The
        // update above, which left the jenkins part as it was, kept 3.
        resource.update(project, pid, object : JenkinsChangesProcessor() {
            override val jenkins = object : Jenkins() {
                override val lastBuild: JenkinsBuild? = null
            }
        })
        assertEquals(listOf(-1, "demo-app"), listOf(xd.jenkinsLastBuildId, xd.job))

        // Setting featureBranchActions to null removes the stored group, and the list shows none
        // either.
        resource.update(project, pid, incoming { featureBranchActions = null })
        assertNull(xd.featureBranchActions)
        assertNull(stored(project).featureBranchActions)

        resource.update(project, pid, incoming { featureBranchActions = group { command = "In Progress" } })
        val feature = xd.featureBranchActions!!
        // A group sent after the removal is a new entity owned by the processor, not the old one
        // restored.
        assertNotEquals(featureId, feature.entity.id)
        assertNotEquals(xd.entity, feature.entity)
        assertEquals(listOf(xd, "In Progress"), listOf(feature.buildProcessor, feature.command))

        // A sent default group is applied to the existing entity: its id stays, and
        // processRelatedIssues keeps true.
        resource.update(project, pid, incoming { defaultBranchActions = group { command = "Fixed" } })
        assertEquals(listOf(defaultId, "Fixed", true), listOf(xd.defaultBranchActions.entity.id, xd.defaultBranchActions.command, xd.defaultBranchActions.processRelatedIssues))
    }
}
