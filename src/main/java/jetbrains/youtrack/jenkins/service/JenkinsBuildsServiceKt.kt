@file:JvmName("JenkinsBuildsServiceKt")

package jetbrains.youtrack.jenkins.service

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Looked up by bean name on each access, so it must match the name Spring gives the
 * JenkinsBuildsService class.
 */
val jenkinsBuildsService: JenkinsBuildsService
    get() = ServiceLocator.getBean("jenkinsBuildsService") as JenkinsBuildsService
