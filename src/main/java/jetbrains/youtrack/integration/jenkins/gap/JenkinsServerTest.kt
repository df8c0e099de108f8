/*
 * A singleton entity holding a JenkinsServer and a nullable error message string.
 */
package jetbrains.youtrack.integration.jenkins.gap

import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class JenkinsServerTest : SingletonEntity() {
    public var server: JenkinsServer by delegate()
    public var errorMessage: String? by string()
}
