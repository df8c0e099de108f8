// Stand-in for the host's VCS integration services: pulling, user resolution, issue lookup and URLs.
package jetbrains.youtrack.integration.service

import jetbrains.charisma.persistent.asUser
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.toList
import kotlinx.dnq.singleton.XdSingletonEntityType
import mu.KLogging
import mu.KotlinLogging
import org.springframework.stereotype.Service

val vcsLogger = KotlinLogging.logger("vcs")

fun XdVcsChangeProcessor.setProgressMessage(message: String) {
    progressMessage = message
}

fun XdVcsChangeProcessor.setStateMessage(message: String) {
    stateMessage = message
}

/** The issue ids that a text names, such as DEMO-1. */
fun issueIdsIn(text: String?) = Regex("[A-Z][A-Z0-9_]*-\\d+").findAll(text.orEmpty()).map { it.value }.toList()

abstract class AbstractVcsUrlProvider<P : XdVcsChangeProcessor> {
    abstract fun relativeVcsURL(processor: P, vcsItem: XdVcsChange): String

    abstract fun relativePullRequestURL(processor: P, vcsItem: XdPullRequest): String

    fun getVcsURL(processor: P, vcsItem: XdVcsChange) = processor.server.url.trimEnd('/') + "/" + relativeVcsURL(processor, vcsItem)
}

@Service
class VcsCommonService {
    fun findIssue(idReadable: String) = XdIssue.all().toList().firstOrNull { it.idReadable == idReadable }
}

object vcsUserResolutionService {
    /** The one user, not a system one, whose full name or login is the name. */
    fun resolveUser(name: String, processor: XdVcsChangeProcessor, noUser: XdNoUserReason, notUnique: XdNoUserReason): Pair<XdUser?, XdNoUserReason> {
        val users = XdUser.all().toList().filter { !it.isSystem && (it.fullName == name || it.login == name) }
        return when (users.size) {
            0 -> null to noUser
            1 -> users.single() to XdNoUserReason.NONE
            else -> null to notUnique
        }
    }
}

abstract class VcsPoolingService<S : XdVcsServer, P : XdVcsChangeProcessor> {
    abstract val integrationType: String
    abstract val urlProvider: AbstractVcsUrlProvider<P>
    abstract val entityType: XdNaturalEntityType<P>

    abstract fun tryFindChange(processor: P, hash: String): CommonChangeDTO?

    abstract fun asyncPull(server: S, processors: Collection<P>)

    abstract fun asyncPull(server: S, processor: P)

    abstract fun pull(server: S, processor: P)

    abstract fun pull(server: S)

    abstract fun mapChange(change: XdVcsChange): CommonChangeDTO

    open fun shouldAttachChange(issue: XdIssue, processor: P) = processor.enabled

    abstract fun shouldApplyCommand(issue: XdIssue, processor: P): Boolean

    fun tweakChangeDto(change: XdVcsChange, dto: CommonChangeDTO) {
        dto.version = change.version
        dto.comment = change.comment
        dto.date = change.date
        dto.files = change.files
        dto.userName = change.userName
        dto.user = change.user
        dto.noUserReason = change.noUserReason
        dto.processor = change.processor
    }

    /** Runs the block as the integration user; an error is kept on the processor. */
    fun executeProcessing(processor: P, userType: XdSingletonEntityType<out XdUser>, rethrow: Boolean, block: () -> Unit) {
        try {
            asUser(userType.get(), block)
        } catch (e: Exception) {
            transactional { processor.logException(e, "Processing failed: ${e.message}", true, true) }
            if (rethrow) throw e
        }
    }

    companion object : KLogging()
}
