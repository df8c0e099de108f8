package jetbrains.youtrack.integration.jenkins.impl

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.integration.jenkins.impl.api.JenkinsClientFactory

/**
 * Looked up by bean name; the cast throws ClassCastException if the bean has another type.
 */
fun getJenkinsService() = ServiceLocator.getBean("jenkinsService") as JenkinsService

fun getJenkinsClientFactory() = ServiceLocator.getBean("jenkinsClientFactory") as JenkinsClientFactory
