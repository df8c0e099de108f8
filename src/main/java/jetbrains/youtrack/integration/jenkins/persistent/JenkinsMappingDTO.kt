/*
 * Presents a Jenkins change processor as a build-server mapping, reading each value from the
 * processor on every access instead of storing it.
 */
package jetbrains.youtrack.integration.jenkins.persistent

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.service.ci.BuildServerMappingDTO

class JenkinsMappingDTO(private val processor: XdJenkinsChangeProcessor) : BuildServerMappingDTO {

  override val command: String?
    get() = processor.defaultBranchActions.command

  override val serverUrl: String
    get() = processor.server.url

  override val project: XdProject
    get() = processor.project

  /**
   * For example, view "main" and job "build" give "main: build".
   */
  override val integrationName: String?
    get() = "${processor.view}: ${processor.job}"
}
