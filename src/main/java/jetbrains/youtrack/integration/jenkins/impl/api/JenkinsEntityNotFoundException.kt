/*
 * Base exception carrying a localization message id and an entity name for its message.
 */
package jetbrains.youtrack.integration.jenkins.impl.api

import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException

open class JenkinsEntityNotFoundException(messageId: String, name: String) : LocalizedLogicException(LocalizationObject(messageId, name))
