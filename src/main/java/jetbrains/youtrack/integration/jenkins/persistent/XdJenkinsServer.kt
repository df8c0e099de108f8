/*
 * Models a Jenkins server as a persisted VCS server entity that adds login, password and two
 * timeout settings. Creating one through the companion's overridden new applies defaults first.
 */
package jetbrains.youtrack.integration.jenkins.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdRequiredStringProp

class XdJenkinsServer(entity: Entity) : XdVcsServer(entity) {
    var socketTimeOut: Int by xdIntProp()
    var readTimeOut: Int by xdIntProp()
    var login: String by xdRequiredStringProp()
    var password: String by xdRequiredStringProp()

    override val integrationType = TYPE

    companion object : XdNaturalEntityType<XdJenkinsServer>("JenkinsServer", LegacyStoreContainer) {
        const val TYPE = "Jenkins"
        private const val MAX_TIMEOUT = 300

        /**
         * Defaults are set before init() runs, so a caller's block can override enabled or either
         * timeout. Both timeouts start at 300.
         */
        override fun new(init: XdJenkinsServer.() -> Unit): XdJenkinsServer {
            return super.new {
                enabled = true

                socketTimeOut = MAX_TIMEOUT
                readTimeOut = MAX_TIMEOUT
                init()
            }
        }
    }
}
