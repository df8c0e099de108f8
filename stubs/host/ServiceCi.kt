// Stand-in for the host's build integration service: builds given to the issues they relate to.
package jetbrains.youtrack.integration.service.ci

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.persistent.asUser
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import jetbrains.youtrack.integration.service.VcsCommonService
import jetbrains.youtrack.integration.service.issueIdsIn
import kotlinx.dnq.query.toList
import mu.KLogging
import java.time.Instant

open class CommonBuildDTO {
    var id = 0
    var number: String? = null
    var start: Long? = null
    var status: BuildStatus? = null
    var relatedIssues: Set<String> = emptySet()

    fun String?.extractIssuesIds() = issueIdsIn(this)
}

enum class BuildStatus { SUCCESSFUL, FAILED }

interface BuildServerMappingDTO {
    val command: String?
    val serverUrl: String
    val project: XdProject
    val integrationName: String?
}

object BuildsProvider {
    const val defaultBuildMappingQuery = "updated: {last build date} .. {build date}"
    const val defaultRelatedIssuesQueryFilter = "#Resolved"
}

fun getBuildsProvider() = BuildsProvider

abstract class BuildProcessingAdapter(val changesProcessor: XdVcsChangeProcessor) {
    abstract val action: XdAbstractBranchAction

    abstract fun hasBuildTaxidermy(): Boolean

    abstract fun getLastBuildDate(): Long?

    abstract fun toNotificationDTO(): BuildServerMappingDTO
}

abstract class BuildsIntegrationService<D : CommonBuildDTO, A : BuildProcessingAdapter> {
    abstract val vcsCommonService: VcsCommonService
    abstract val integrationUser: XdUser

    abstract fun postProcessNewBuild(build: XdBuild, adapter: A, dto: D)

    abstract fun startProcessingIssues(adapter: A, dto: D, query: String)

    abstract fun startProcessingRelatedIssues(adapter: A, dto: D)

    abstract fun hasMatchesBuild(build: XdBuild, existedBuilds: List<XdBuild>): Boolean

    /**
     * Makes the build and, with the action's flags, gives it to the resolved issues of the project
     * that the build's commits name. The stand-in has no query language: no issue matches a query.
     */
    fun apply(dto: D, adapter: A) = asUser(integrationUser) {
        val action = adapter.action
        val project = adapter.changesProcessor.project
        val existed = XdBuild.all().toList().filter { it.project == project }
        val build = XdBuild.new { name = dto.number.orEmpty(); this.project = project; assembleDate = dto.start ?: 0 }
        if (hasMatchesBuild(build, existed)) {
            build.delete()
            return@asUser
        }
        postProcessNewBuild(build, adapter, dto)
        if (action.processMatchingIssues) {
            val query = action.query.orEmpty()
                    .replace("{last build date}", Instant.ofEpochMilli(adapter.getLastBuildDate() ?: 0).toString())
                    .replace("{build date}", Instant.ofEpochMilli(dto.start ?: 0).toString())
            startProcessingIssues(adapter, dto, query)
        }
        if (action.processRelatedIssues) {
            startProcessingRelatedIssues(adapter, dto)
            dto.relatedIssues.mapNotNull { vcsCommonService.findIssue(it) }
                    .filter { it.project == project && it.resolved }
                    .forEach { issue ->
                        issue.builds.add(build)
                        action.command?.let { issue.applyCommand(it) }
                    }
        }
        val notification = adapter.toNotificationDTO()
        logger.info { "${notification.integrationName} on ${notification.serverUrl}: build ${dto.number} processed with command ${notification.command}" }
    }

    companion object : KLogging()
}
