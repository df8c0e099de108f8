/*
 * Defines a system super-user for Jenkins as a singleton entity type, so its one instance is
 * initialized only once, with generated credentials.
 */
package jetbrains.youtrack.integration.jenkins.persistent

import java.security.SecureRandom
import java.util.Random

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdSuperUser
import kotlinx.dnq.singleton.XdSingletonEntityType

@ApiClass
@ApiJsIgnore
class XdJenkinsUser(entity: Entity) : XdSuperUser(entity) {
    override val isSystem = true

    companion object : XdSingletonEntityType<XdJenkinsUser>("JenkinsUser", LegacyStoreContainer) {
        override fun XdJenkinsUser.initSingleton() {
            // Base super-user setup runs first. The login then gets a suffix from Random and the
            // password a suffix from SecureRandom.
            XdSuperUser.doInit(this)
            login = "jenkins_${Math.abs(Random().nextInt())}"
            password = "jenkins_${Math.abs(SecureRandom().nextInt())}"
            fullName = "Jenkins"
        }
    }
}
