// Stand-in for the host's localizer: reads the plug-in's message bundle.
package jetbrains.youtrack.api.l10n

import java.text.MessageFormat
import java.util.ResourceBundle

object localizer {
    fun localizedMsg(key: String, vararg args: Any?): String =
            MessageFormat.format(ResourceBundle.getBundle("jenkins_messages").getString(key), *args)
}
