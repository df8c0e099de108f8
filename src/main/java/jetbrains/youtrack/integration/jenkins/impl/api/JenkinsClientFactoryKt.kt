@file:JvmName("JenkinsClientFactoryKt")

package jetbrains.youtrack.integration.jenkins.impl.api

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.service.OutboundConnectionManager

fun getOutboundConnectionManager(): OutboundConnectionManager {
    val string = OutboundConnectionManager::class.java.simpleName
    // Bean name is the class's simple name with its first letter lowered, e.g.
    // OutboundConnectionManager becomes outboundConnectionManager.
    return ServiceLocator.getBean(string.take(1).toLowerCase() + string.drop(1)) as OutboundConnectionManager
}
