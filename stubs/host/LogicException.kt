// Stand-in for the host's exception with a localized message.
package jetbrains.mps.webr.runtime.templateComponent

import jetbrains.mps.internationalization.runtime.LocalizationObject

open class LocalizedLogicException(message: LocalizationObject) : RuntimeException(message.toString())
