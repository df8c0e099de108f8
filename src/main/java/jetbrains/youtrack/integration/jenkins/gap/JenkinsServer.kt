/*
 * Defines a Jenkins server as a VcsServer variant backed by the XdJenkinsServer persistent entity,
 * with JenkinsChangesProcessor as its change-processor class and XdJenkinsChangeProcessor as its
 * persistent type. It adds login, password and two integer timeouts, which updateFrom copies after
 * the base fields.
 */
package jetbrains.youtrack.integration.jenkins.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.integration.gap.VcsServer
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsServer

import kotlin.reflect.KClass

public open class JenkinsServer : VcsServer<JenkinsChangesProcessor>() {
    override val xdEntity: XdJenkinsServer by entityDelegate()

    final override public fun changesProcessorClass(): KClass<JenkinsChangesProcessor> {
        return JenkinsChangesProcessor::class
    }

    final override fun changesProcessorType(): XdJenkinsChangeProcessor.Companion {
        return XdJenkinsChangeProcessor
    }

    public var login: String? by string().filter(VcsServer.securityFilter)

    /**
     * Jackson accepts the password from incoming JSON but never writes it out, because the getter
     * is ignored while the setter stays a property.
     */
    @get:JsonIgnore
    @set:JsonProperty
    public var password: String? by string()

    public var socketTimeOut: Int by integer().filter(VcsServer.securityFilter)

    public var readTimeOut: Int by integer().filter(VcsServer.securityFilter)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Only these four Jenkins-specific fields are copied here, so a new property must be added
        // to this list or it will not be updated.
        listOf(JenkinsServer::login,
               JenkinsServer::password,
               JenkinsServer::socketTimeOut,
               JenkinsServer::readTimeOut).forEach {
            this.apply(that, it)
        }
    }
}
