// Stand-in for the host's localized message object.
package jetbrains.mps.internationalization.runtime

import jetbrains.youtrack.api.l10n.localizer

class LocalizationObject(val key: String, vararg val args: Any?) {
    override fun toString() = localizer.localizedMsg(key, *args)
}
