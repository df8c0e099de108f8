/*
 * Each getter looks its bean up by name on every access and casts it, so a mismatched bean type
 * fails there.
 */
package jetbrains.youtrack.integration.jenkins.impl

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.integration.jenkins.impl.api.JenkinsClientFactory

val jenkinsService get() = ServiceLocator.getBean("jenkinsService") as JenkinsService

val jenkinsClientFactory get() = ServiceLocator.getBean("jenkinsClientFactory") as JenkinsClientFactory
