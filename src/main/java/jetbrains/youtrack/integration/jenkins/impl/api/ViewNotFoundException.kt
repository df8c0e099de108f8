/*
 * Signals a missing Jenkins view, passing its name with a message key.
 */
package jetbrains.youtrack.integration.jenkins.impl.api

class ViewNotFoundException(viewName: String) : JenkinsEntityNotFoundException("JenkinsClient.view_not_found", viewName)
