// Stand-in for the host's VCS changes service: changes attached to the issues their comments name.
package jetbrains.youtrack.integration.service.vcs

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.VcsCommonService
import jetbrains.youtrack.integration.service.VcsPoolingService
import jetbrains.youtrack.integration.service.issueIdsIn
import kotlinx.dnq.query.toList

open class CommonChangeDTO() {
    var branch: String? = null
    var processor: XdVcsChangeProcessor? = null
    var user: XdUser? = null
    var noUserReason: XdNoUserReason? = null
    var userName: String? = null
    var id: String? = null
    var version: String? = null
    var comment: String? = null
    var date = 0L
    var files = 0

    constructor(branch: String?, processor: XdVcsChangeProcessor, user: XdUser?, noUserReason: XdNoUserReason?, userName: String?) : this() {
        this.branch = branch
        this.processor = processor
        this.user = user
        this.noUserReason = noUserReason
        this.userName = userName
    }

    open fun createNewEntity(applyCommand: Boolean) = XdVcsChange.new {
        version = this@CommonChangeDTO.version
        comment = this@CommonChangeDTO.comment
        date = this@CommonChangeDTO.date
        files = this@CommonChangeDTO.files
        userName = this@CommonChangeDTO.userName
        user = this@CommonChangeDTO.user
        noUserReason = this@CommonChangeDTO.noUserReason
        processor = this@CommonChangeDTO.processor
    }

    open fun appendToExistingEntity(change: XdVcsChange) {}
}

object vcsChangesService {
    /**
     * Attaches each change to the issues its comment names, as the processor's service allows, and
     * records the comment as a command on the issues where the service applies commands. A change
     * of a commit already attached to an issue updates that change.
     */
    @Suppress("UNCHECKED_CAST")
    fun processChanges(processor: XdVcsChangeProcessor, changes: Sequence<CommonChangeDTO>) {
        val service = ServiceLocator.getBeans(VcsPoolingService::class.java)
                .first { it.entityType.entityClass.isInstance(processor) } as VcsPoolingService<*, XdVcsChangeProcessor>
        val issueService = ServiceLocator.getBeans(VcsCommonService::class.java).first()
        changes.forEach { dto ->
            val issues = issueIdsIn(dto.comment).mapNotNull { issueService.findIssue(it) }.filter { service.shouldAttachChange(it, processor) }
            val applyCommand = issues.any { service.shouldApplyCommand(it, processor) }
            var created: XdVcsChange? = null
            issues.forEach { issue ->
                val existing = issue.vcsChanges.toList().firstOrNull { service.mapChange(it).version == dto.version }
                if (existing != null) {
                    dto.appendToExistingEntity(existing)
                } else {
                    issue.vcsChanges.add(created ?: dto.createNewEntity(applyCommand).also { created = it })
                    if (service.shouldApplyCommand(issue, processor)) issue.applyCommand(dto.comment.orEmpty())
                }
            }
        }
    }
}
