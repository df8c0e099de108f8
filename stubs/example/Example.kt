// The start: does the host's part for the plug-in (the host can't be had). It creates the Spring
// context from the plug-in's components and the host stand-in's services, reads a host data file,
// and makes the calls that the host's REST layer would make for each job, printing each result.
// Run: main <host data file> <Jenkins URL>
package stubs.example

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.persistent.asUser
import jetbrains.charisma.persistent.quartzThreadExecutor
import jetbrains.gap.resource.components.impl.ReadOnlyEntity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.jenkins.gap.*
import jetbrains.youtrack.integration.jenkins.impl.jenkinsService
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangesProcessingOption
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsServer
import jetbrains.youtrack.integration.persistence.XdTriggerSettings
import jetbrains.youtrack.integration.service.VcsCommonService
import jetbrains.youtrack.jenkins.JenkinsBuildsWatcher
import jetbrains.youtrack.service.ConnectionToRemoteHostNotAllowedException
import jetbrains.youtrack.service.OutboundConnectionManager
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.glassfish.jersey.internal.MapPropertiesDelegate
import org.glassfish.jersey.server.ContainerRequest
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.io.File
import java.lang.reflect.Proxy
import java.net.URI
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import javax.ws.rs.BadRequestException
import javax.ws.rs.ClientErrorException
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.core.Response
import kotlin.system.exitProcess

/** The plug-in's components, with the stand-in's services, as the host would load them. */
fun startHost(): AnnotationConfigApplicationContext = AnnotationConfigApplicationContext().apply {
    scan("jetbrains.youtrack.integration.jenkins")
    register(JenkinsBuildsWatcher::class.java, VcsCommonService::class.java, OutboundConnectionManager::class.java)
    ServiceLocator.context = this
    refresh()
}

/** Stores the host data file's users, projects and issues; gives the acting user. */
fun loadHost(host: JsonNode): XdUser = transactional {
    host["users"].forEach { user ->
        XdUser.new { login = user["login"].asText(); fullName = user["fullName"].asText(); permissions = user["permissions"].asText() }
    }
    host["projects"].forEach { project ->
        val xdProject = XdProject.new { shortName = project["shortName"].asText() }
        project["issues"].forEach { issue ->
            XdIssue.new { idReadable = issue["id"].asText(); this.project = xdProject; resolved = issue["resolved"].asBoolean() }
        }
    }
    XdUser.all().toList().first { it.login == host["actingUser"].asText() }
}

/** A request as the host's REST layer would pass it. */
fun request(path: String) = ContainerRequest(null, URI(path), "POST", null, MapPropertiesDelegate(), null)

/** An asynchronous response that keeps what is resumed. */
fun keptResponse(kept: (Any?) -> Unit) = Proxy.newProxyInstance(AsyncResponse::class.java.classLoader, arrayOf(AsyncResponse::class.java)) { _, method, args ->
    if (method.name == "resume") kept(args[0])
    // Only resume is served: the value goes to the callback instead of to a waiting client as in
    // JAX-RS, and the call answers true.
    method.name == "resume"
} as AsyncResponse

/** An incoming mapping, as the host's REST layer reads it from a request. */
fun incomingProcessor(serverId: String?, viewName: String?, jobName: String, option: String?, actionCommand: String?): JenkinsChangesProcessor =
        object : JenkinsChangesProcessor() {
            override val server = JenkinsServer().apply { id = serverId }
            override val jenkins = object : Jenkins() {
                override val view = JenkinsView().apply { viewName?.let { id = it } }
                override val job = JenkinsJob().apply { id = jobName }
            }
        }.apply {
            option?.let { changesProcessingOption = JenkinsChangesProcessingOption().apply { id = XdJenkinsChangesProcessingOption.valueOf(it).entity.id } }
            actionCommand?.let { defaultBranchActions = JenkinsActionGroup().apply { command = it } }
        }

fun showServer(server: JenkinsServer) =
        "${server.url} login ${server.login}, timeouts ${server.socketTimeOut}/${server.readTimeOut}, enabled ${server.enabled}"

fun showMapping(stored: ChangesProcessor): String {
    val processor = stored as JenkinsChangesProcessor
    val actions = listOfNotNull(processor.defaultBranchActions, processor.featureBranchActions).joinToString("; ") {
        "related ${it.processRelatedIssues}, matching ${it.processMatchingIssues}, command ${it.command}"
    }
    return "${processor.server?.url} view ${processor.jenkins.view.id}, job ${processor.jenkins.job.id}, " +
            "last build ${processor.jenkins.lastBuild?.number ?: "none"}, option ${processor.changesProcessingOption?.xdEntity?.name}, actions: $actions"
}

fun showPull(processor: XdJenkinsChangeProcessor) = transactional {
    println("  last build ${processor.jenkinsLastBuildId} at ${Instant.ofEpochMilli(processor.jenkinsLastBuildDate)}, " +
            "progress: ${processor.progressMessage}, state: ${processor.stateMessage}")
    XdIssue.all().toList().forEach { issue ->
        println("  ${issue.idReadable}: builds ${issue.builds.toList().map { it.name }}, commands ${issue.appliedCommands}")
        issue.vcsChanges.toList().forEach {
            println("    build ${it.id} ${it.version} by ${it.user?.login ?: it.noUserReason}: ${it.comment} (${it.files} files) " +
                    jenkinsService.urlProvider.getVcsURL(processor, it))
        }
    }
}

fun main(args: Array<String>) {
    val host = ObjectMapper().readTree(File(args[0]))
    val jenkinsUrl = args[1]
    val context = startHost()
    context.getBean(OutboundConnectionManager::class.java).refusedHosts = host["refusedHosts"].map { it.asText() }.toSet()
    // The host's background executor: what the plug-in hands it runs when the example says so.
    val background = ConcurrentLinkedQueue<Runnable>()
    quartzThreadExecutor.executor = Executor { background += it }
    val user = loadHost(host)
    val settings = host["server"]
    val mapping = host["mapping"]

    asUser(user) {
        println("Jenkins servers")
        val servers = context.getBean(JenkinsServersResource::class.java)
        val server = try {
            servers.create(JenkinsServer().apply { url = jenkinsUrl; login = settings["login"].asText(); password = settings["password"].asText() })
        } catch (e: ClientErrorException) {
            println("  adding the server is refused: ${e.response.statusInfo.reasonPhrase}")
            println("  ${servers.list().size} servers listed")
            exitProcess(1)
        }
        println("  added: ${showServer(server)}")
        servers.list().forEach { println("  listed: ${showServer(it)}") }
        servers.update(server.id!!, JenkinsServer().apply { password = settings["password"].asText() })
        println("  after sending a new password: ${showServer(servers.get(server.id!!))}")

        println("Connection test")
        var resumed: Any? = null
        val test = JenkinsServerTest().apply { this.server = JenkinsServer().apply { id = server.id; url = jenkinsUrl; login = settings["login"].asText() } }
        val errorMessage = try {
            transactional { context.getBean(JenkinsServerTestsResource::class.java).test(keptResponse { resumed = it }, test, request("admin/integrations/jenkinsServerTest")) }
            ((resumed as Response).entity as JenkinsServerTest).errorMessage
        } catch (e: ConnectionToRemoteHostNotAllowedException) {
            e.message
        } catch (e: BadRequestException) {
            e.message
        }
        println("  " + (errorMessage ?: "the server is usable"))
        if (errorMessage != null) exitProcess(1)

        println("Views and jobs")
        val views = servers.views(server.id!!)
        views.all.forEach { view ->
            println("  view ${view.id}")
            if (view.id == mapping["view"].asText()) {
                ((views.getElementResource(view) as ReadOnlyEntity).entity as JenkinsView).getJobs().forEach { println("    job ${it.id} named ${it.name}") }
            }
        }

        println("Project mapping")
        val project = transactional { XdProject.all().toList().first { it.shortName == mapping["project"].asText() } }
        val processors = context.getBean(ProjectJenkinsChangesProcessorsResource::class.java)
        val created = processors.create(project, incomingProcessor(server.id, mapping["view"].asText(), mapping["job"].asText(), mapping["option"].asText(), mapping["command"].asText()))
        processors.list(project).forEach { println("  stored: ${showMapping(it)}") }
        generateSequence { background.poll() }.forEach { it.run() }
        println("  after the pull the save asked for: ${showMapping(processors.list(project).single())}")
        processors.update(project, created.id!!, incomingProcessor(null, null, mapping["otherJob"].asText(), null, null))
        println("  job changed: ${showMapping(processors.list(project).single())}")
        processors.update(project, created.id!!, incomingProcessor(null, null, mapping["job"].asText(), null, null))

        println("Pull builds and commits")
        val xdProcessor = created.entity.toXd<XdJenkinsChangeProcessor>()
        generateSequence { background.poll() }.forEach { it.run() }
        showPull(xdProcessor)
        jenkinsService.pull(server.entity.toXd<XdJenkinsServer>())
        println("  pulled again:")
        showPull(xdProcessor)

        println("Scheduled pulls")
        var fetched = server.entity.toXd<XdJenkinsServer>().lastFetchStart
        transactional { XdTriggerSettings.findOrNew { }.cronExpression = host["cron"].asText() }
        println("  waiting for the scheduled pulls on ${host["cron"].asText()}")
        // The scheduler runs one pull at a time: when the second one starts, the first has ended.
        repeat(2) {
            while (server.entity.toXd<XdJenkinsServer>().lastFetchStart == fetched) Thread.sleep(200)
            fetched = server.entity.toXd<XdJenkinsServer>().lastFetchStart
        }
        println("  a scheduled pull of ${server.url} for job ${xdProcessor.job} ran:")
        showPull(xdProcessor)
    }
    exitProcess(0)
}
