/*
 * Exception thrown when no Jenkins job with the given name exists.
 */
package jetbrains.youtrack.integration.jenkins.impl.api

class JobNotFoundException(jobName: String) : JenkinsEntityNotFoundException("JenkinsClient.job_not_found", jobName)
