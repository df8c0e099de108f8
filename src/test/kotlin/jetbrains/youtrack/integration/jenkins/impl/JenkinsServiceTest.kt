package jetbrains.youtrack.integration.jenkins.impl

import com.fasterxml.jackson.databind.node.ObjectNode
import com.offbytwo.jenkins.helper.Range
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.jenkins.TestHost
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangesProcessingOption
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangesProcessingOption.Companion.ATTACH
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangesProcessingOption.Companion.ATTACH_AND_APPLY_COMMANDS
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangesProcessingOption.Companion.ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangesProcessingOption.Companion.DO_NOT_ATTACH
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsServer
import jetbrains.youtrack.integration.persistence.XdNoUserReason.JENKINS_NO_USER
import jetbrains.youtrack.integration.persistence.XdNoUserReason.JENKINS_USER_NOT_UNIQUE
import jetbrains.youtrack.integration.persistence.XdNoUserReason.NONE
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.ci.BuildStatus.FAILED
import jetbrains.youtrack.integration.service.ci.BuildStatus.SUCCESSFUL
import kotlinx.dnq.query.toList
import org.junit.Assert.assertEquals
import org.junit.Test

class JenkinsServiceTest {
    init {
        // Touching the context starts the host before the lazy helpers below create any entity.
        TestHost.context
    }

    companion object {
        private val sample by lazy { TestHost.jenkins() }
        /**
         * Created once per class so that the sample's change authors match exactly one user each.
         */
        private val jane by lazy { TestHost.user(name = "Jane Doe") }
        private val john by lazy { TestHost.user(name = "john") }
        private val issues = listOf("DEMO-1", "DEMO-2", "OTHER-1")
    }

    /** A processor of the job on a new server, with fresh issues, after one pull of the server. */
    private fun pulled(url: String = sample, job: String = "demo-app",
                       option: XdJenkinsChangesProcessingOption = ATTACH_AND_APPLY_COMMANDS,
                       init: XdJenkinsChangeProcessor.() -> Unit = {}): XdJenkinsChangeProcessor {
        val server = TestHost.server(url)
        val processor = TestHost.processor(server, TestHost.projects(), job, option)
        transactional { processor.init() }
        jenkinsService.pull(server)
        return processor
    }

    private fun versions(id: String) = TestHost.issue(id).vcsChanges.toList().mapNotNull { it.version }.sorted()

    /** The issues with changes, and the versions of their changes. */
    private fun attached() = issues.associateWith { versions(it) }.filterValues { it.isNotEmpty() }

    private fun builds(processor: XdJenkinsChangeProcessor) =
            XdBuild.all().toList().filter { it.project == processor.project }.map { it.name }.sorted()

    @Test
    fun `pulls the finished builds once`() {
        // The command goes on the default group before the pull, so the pull applies it.
        val processor = pulled { defaultBranchActions.command = "Fixed in build" }
        assertEquals(3, processor.jenkinsLastBuildId)
        // Start of build 3, the newest finished build; the running build 4 is not pulled.
        assertEquals(1700010800000L, processor.jenkinsLastBuildDate)
        assertEquals(listOf("1", "2", "3"), builds(processor))
        val demo1 = TestHost.issue("DEMO-1")
        // A change's id is its build number: DEMO-1 is named in builds 1 and 3.
        assertEquals(listOf("a1b2c3d" to 1L, "c7d8e9f" to 3L), demo1.vcsChanges.toList().map { it.version to it.id }.sortedBy { it.first })
        assertEquals(listOf("1", "3"), demo1.builds.toList().map { it.name }.sorted())
        // Applied twice, once for each of builds 1 and 3.
        assertEquals(2, demo1.appliedCommands.count { it == "Fixed in build" })

        val count = XdVcsChange.all().toList().count { it.processor == processor }
        // A second pull finds nothing after build 3, stores no change and says so in the progress
        // message.
        jenkinsService.pull(processor.server as XdJenkinsServer)
        assertEquals(count, XdVcsChange.all().toList().count { it.processor == processor })
        assertEquals(localizer.localizedMsg("XdJenkinsChangeProcessor.No_new_changes_found"), processor.progressMessage)
    }

    @Test
    fun `attaches changes and records commands as the option says`() {
        val all = mapOf("DEMO-1" to listOf("a1b2c3d", "c7d8e9f"), "DEMO-2" to listOf("e4f5a6b"), "OTHER-1" to listOf("e4f5a6b"))
        // pulled() makes fresh issues and a fresh processor for each option, so results do not
        // carry over.
        mapOf(
                DO_NOT_ATTACH to (emptyMap<String, List<String>>() to emptyList()),
                ATTACH to (all to emptyList()),
                ATTACH_AND_APPLY_COMMANDS to (all to listOf("DEMO-1", "DEMO-2")),
                ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS to (all to issues)
        ).forEach { (option, expected) ->
            pulled(option = option)
            val commanded = issues.filter { TestHost.issue(it).appliedCommands.isNotEmpty() }
            // option.name labels the failing case.
            assertEquals(option.name, expected, attached() to commanded)
        }
    }

    @Test
    fun `pulls only finished builds after the last pulled one`() {
        // Starting after build 1, only 2 and 3 are stored, and the id stops at 3 while build 4 is
        // still building.
        val running = pulled { jenkinsLastBuildId = 1 }
        assertEquals(listOf(listOf("2", "3"), 3), listOf(builds(running), running.jenkinsLastBuildId))

        // The builds array runs oldest first, so index 3 is build 4, here marked finished and
        // successful.
        val finished = TestHost.jenkins { (it["jobs"][0]["builds"][3] as ObjectNode).put("building", false).put("result", "SUCCESS") }
        val processor = pulled(finished) { jenkinsLastBuildId = 2 }
        assertEquals(listOf(listOf("3", "4"), 4), listOf(builds(processor), processor.jenkinsLastBuildId))
        // Only the changes of builds 3 and 4 attach; 9f8e7d6 is build 4's change.
        assertEquals(mapOf("DEMO-1" to listOf("c7d8e9f"), "DEMO-2" to listOf("9f8e7d6")), attached())
    }

    @Test
    fun `builds DTOs with the authors resolved, the revision put in and the files counted`() {
        // Gives the second change of build 3 an author that two users share.
        val url = TestHost.jenkins { (it["jobs"][0]["builds"][2]["changes"][1] as ObjectNode).put("author", "Twin Dev") }
        // Two users with one name make that author not unique.
        val authors = listOf(jane, john) + List(2) { TestHost.user(name = "Twin Dev") }
        val server = TestHost.server(url)
        val processor = TestHost.processor(server, TestHost.projects())
        // The DTOs come newest first.
        val dtos = jenkinsClientFactory.get(server).getBuilds("demo-app", Range.build().to(4).build())
                .map { JenkinsBuildDTO(processor, it) }
        assertEquals(listOf(Triple(3, 1700010800000L, SUCCESSFUL), Triple(2, 1700007200000L, FAILED), Triple(1, 1700003600000L, SUCCESSFUL)),
                dtos.map { Triple(it.id, it.start, it.status) })
        // Build 2's related issues are the ids named in its change comments.
        assertEquals(setOf("DEMO-2", "OTHER-1"), dtos[1].relatedIssues)

        val changes = dtos.flatMap { it.changes }.associateBy { it.version }
        fun row(version: String) = changes.getValue(version).run { listOf(id, user, noUserReason, date, files, comment) }
        // Each change is dated ten seconds before its build starts, as 1700003600000 - 10000 =
        // 1700003590000.
        assertEquals(listOf("1", authors[0], NONE, 1700003590000L, 2, "DEMO-1 Add the login form"), row("a1b2c3d"))
        assertEquals(listOf("2", authors[1], NONE, 1700007190000L, 1, "DEMO-2 OTHER-1 Share the session code, see e4f5a6b"), row("e4f5a6b"))
        // An author that matches no user gives user null and JENKINS_NO_USER; one matching two
        // users gives JENKINS_USER_NOT_UNIQUE.
        assertEquals(listOf("3", null, JENKINS_NO_USER, 1700010780000L, 1, "DEMO-1 Fix the form validation"), row("c7d8e9f"))
        assertEquals(listOf("3", null, JENKINS_USER_NOT_UNIQUE, 1700010790000L, 1, "Update the build script"), row("0a1b2c3"))
    }

    @Test
    fun `reports a job missing on Jenkins`() {
        val processor = pulled(job = "gone-app")
        val message = localizer.localizedMsg("JenkinsClient.job_not_found", "gone-app")
        // A job missing on Jenkins puts the same message into the state message and the error log.
        assertEquals(listOf(message, message), listOf(processor.stateMessage, processor.errorLog))
    }
}
