package jetbrains.youtrack.integration.jenkins

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import jetbrains.charisma.persistent.quartzThreadExecutor
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangesProcessingOption
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsServer
import jetbrains.youtrack.integration.persistence.XdTriggerSettings
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.toList
import stubs.example.startHost
import stubs.jenkins.startJenkinsStandIn
import java.io.File
import java.util.concurrent.Executor

/** The plug-in's context as the example starts it, with the host's executor running work at once. */
object TestHost {
    val context by lazy {
        startHost().also {
            // Runs handed-off background work on the calling thread, so work the plug-in queues
            // has finished by the time the call that queued it returns.
            quartzThreadExecutor.executor = Executor { it.run() }
            // no scheduled pull while the tests run, unless a test sets its own cron
            transactional { XdTriggerSettings.findOrNew { }.cronExpression = "0 0 0 1 1 *" }
        }
    }

    /**
     * Counter for default logins, so each user made without a name gets a new one: user1, user2
     * and so on.
     */
    private var users = 0

    /** A Jenkins stand-in on a free port, serving the sample data after the edit; gives its URL. */
    fun jenkins(edit: (ObjectNode) -> Unit = {}): String {
        val data = ObjectMapper().readTree(File("stubs/jenkins/sample.json")) as ObjectNode
        edit(data)
        val file = File.createTempFile("jenkins", ".json").apply { deleteOnExit() }
        ObjectMapper().writeValue(file, data)
        return "http://127.0.0.1:${startJenkinsStandIn(file, 0).address.port}/"
    }

    fun user(vararg granted: Permission, name: String = "user${++users}"): XdUser = transactional {
        // Permissions are stored as one comma-joined string of their names, e.g.
        // ADMIN_READ_APP,UPDATE_PROJECT.
        XdUser.new { login = name; fullName = name; permissions = granted.joinToString(",") }
    }

    fun server(url: String, init: XdJenkinsServer.() -> Unit = {}): XdJenkinsServer = transactional {
        // The fixed fields are set before init runs, so init can override any of them or set
        // others, such as enabled.
        XdJenkinsServer.new { this.url = url; login = "admin"; password = "admin-secret"; init() }
    }

    /** Projects DEMO (DEMO-1 resolved, DEMO-2) and OTHER (OTHER-1 resolved), replacing earlier issues. */
    fun projects(): XdProject = transactional {
        // Deletes every issue, not only one project's, so issue ids stay unique across calls.
        // Projects from earlier calls are kept.
        XdIssue.all().toList().forEach { it.delete() }
        val other = XdProject.new { shortName = "OTHER" }
        XdIssue.new { idReadable = "OTHER-1"; project = other; resolved = true }
        // DEMO is made last, and also hands it back as the result of the transaction.
        XdProject.new { shortName = "DEMO" }.also { demo ->
            XdIssue.new { idReadable = "DEMO-1"; project = demo; resolved = true }
            XdIssue.new { idReadable = "DEMO-2"; project = demo }
        }
    }

    fun processor(server: XdJenkinsServer, project: XdProject, job: String = "demo-app",
                  option: XdJenkinsChangesProcessingOption = XdJenkinsChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS) = transactional {
        // job and option default to demo-app and ATTACH_AND_APPLY_COMMANDS, and view is always
        // All.
        XdJenkinsChangeProcessor.new { this.server = server; this.project = project; this.job = job; view = "All"; changesProcessingOption = option }
    }

    /**
     * Throws NoSuchElementException when no issue has the id.
     */
    fun issue(id: String) = XdIssue.all().toList().first { it.idReadable == id }
}
