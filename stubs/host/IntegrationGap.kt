// Stand-in for the host's REST side of integrations: servers, change processors and a project's
// processors resource.
package jetbrains.youtrack.integration.gap

import jetbrains.exodus.entitystore.TransientEntityStore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.SecurityFilter
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.ssl.StorageEntry
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import javax.ws.rs.BadRequestException
import javax.ws.rs.NotFoundException
import kotlin.reflect.KClass

abstract class VcsServer<P : ChangesProcessor> : DatabaseEntity() {
    abstract val xdEntity: XdVcsServer

    abstract fun changesProcessorClass(): KClass<P>

    abstract fun changesProcessorType(): XdNaturalEntityType<out XdVcsChangeProcessor>

    var url: String? by string()
    var enabled: Boolean by boolean()
    var sslKey: StorageEntry? by directed(StorageEntry::class)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, VcsServer<P>::url)
        apply(that, VcsServer<P>::enabled)
        apply(that, VcsServer<P>::sslKey)
    }

    companion object {
        val securityFilter: SecurityFilter = { true }
    }
}

abstract class ChangesProcessor : DatabaseEntity() {
    abstract val xdEntity: XdVcsChangeProcessor
    abstract val server: VcsServer<*>?

    /** Runs the block once the update is stored, when it changed what the processor pulls. */
    fun updateProgress(that: Entity, block: () -> Unit) {
        if (xdEntity.hasSensitiveChanges) TransientEntityStore.afterCommit(block)
    }

    companion object {
        val securityFilter: SecurityFilter = { true }
    }
}

interface ChangesProcessorAware {
    fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor

    fun match(processor: XdVcsChangeProcessor): Boolean
}

/** A project's change processors of one kind, as the host's project resource serves them. */
abstract class ProjectChangesProcessorsResource {
    abstract val changesProcessors: XdQuery<XdVcsChangeProcessor>

    fun list(project: XdProject): List<ChangesProcessor> = transactional {
        changesProcessors.toList().filter { it.project == project }.map { wrap(it) }
    }

    /** Makes the processor for the project and the sent server, then updates it from what was sent. */
    @Suppress("UNCHECKED_CAST")
    fun create(project: XdProject, that: ChangesProcessor): ChangesProcessor = transactional {
        val server = that.server ?: throw BadRequestException("server is required")
        val xdServer = server.find()?.entity?.toXd<XdVcsServer>() ?: throw BadRequestException("Unknown server: ${server.id}")
        val type = server.changesProcessorType() as XdNaturalEntityType<XdVcsChangeProcessor>
        wrap(type.new { this.project = project; this.server = xdServer }).apply { updateFrom(that) }
    }

    fun update(project: XdProject, id: String, that: ChangesProcessor): ChangesProcessor = transactional {
        (list(project).firstOrNull { it.id == id } ?: throw NotFoundException()).apply { updateFrom(that) }
    }

    private fun wrap(processor: XdVcsChangeProcessor) =
            ServiceLocator.getBeans(ChangesProcessorAware::class.java).first { it.match(processor) }.wrap(processor)
}
