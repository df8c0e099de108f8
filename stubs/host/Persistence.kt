// Stand-in for the host's integration entities: servers, change processors and build settings.
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.service.VcsPoolingService
import jetbrains.youtrack.integration.service.vcsLogger
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

abstract class XdVcsServer(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsServer>("VcsServer")

    var url by xdRequiredStringProp()
    var enabled by xdBooleanProp()
    var sslKey by xdLink0_1(XdStorageEntry)
    var lastFetchStart by xdLongProp()
    abstract val integrationType: String
    open val nextFetchAllowed = true

    val legibleProcessors: List<XdVcsChangeProcessor>
        get() = XdVcsChangeProcessor.all().toList().filter { it.server == this && it.enabled }

    /** Pulls this server through the pulling service of its integration type. */
    @Suppress("UNCHECKED_CAST")
    fun process() = (ServiceLocator.getBeans(VcsPoolingService::class.java)
            .first { it.integrationType == integrationType } as VcsPoolingService<XdVcsServer, *>).pull(this)
}

abstract class XdVcsChangeProcessor(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsChangeProcessor>("VcsChangeProcessor")

    var project by xdLink1(XdProject)
    var server by xdLink1(XdVcsServer)
    var enabled by xdBooleanProp()
    var progressMessage by xdStringProp()
    var stateMessage by xdStringProp()
    var errorLog by xdStringProp()

    open val hasSensitiveChanges: Boolean get() = hasChanges(XdVcsChangeProcessor::server) || hasChanges(XdVcsChangeProcessor::enabled)
    abstract val debugDestinationUrl: String
    open val logPrefix: String get() = ""

    /** An issue of this processor's project. */
    fun isRelatedFor(issue: XdIssue) = issue.project == project

    fun logInfo(message: String) = vcsLogger.info(logPrefix + message)

    fun logError(message: String) {
        vcsLogger.error(logPrefix + message)
        errorLog = message
    }

    fun logException(e: Throwable, message: String, toErrorLog: Boolean, asState: Boolean) {
        vcsLogger.error(logPrefix + message, e)
        if (toErrorLog) errorLog = message
        if (asState) stateMessage = message
    }
}

class XdBuildServerSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBuildServerSettings>("BuildServerSettings") {
        override fun new(init: XdBuildServerSettings.() -> Unit) = super.new {
            cronExpression = "0 0/5 * * * *"
            init()
        }
    }

    var cronExpression by xdRequiredStringProp()
}

typealias XdTriggerSettings = XdBuildServerSettings

enum class XdNoUserReason { NONE, JENKINS_NO_USER, JENKINS_USER_NOT_UNIQUE }
