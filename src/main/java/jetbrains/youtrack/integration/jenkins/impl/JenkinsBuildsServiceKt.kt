@file:JvmName("JenkinsBuildsServiceKt")

package jetbrains.youtrack.integration.jenkins.impl

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Same lookup-by-name pattern; the cast fails if the bean type differs.
 */
val jenkinsBuildsService get() = ServiceLocator.getBean("jenkinsBuildsService") as JenkinsBuildsService
