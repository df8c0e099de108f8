/*
 * Exposes a property that looks up the jenkinsClientFactory bean from the service locator on every
 * access.
 */
package jetbrains.youtrack.jenkins.client

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.integration.jenkins.impl.api.JenkinsClientFactory

val jenkinsClientFactory get() = ServiceLocator.getBean("jenkinsClientFactory") as JenkinsClientFactory
