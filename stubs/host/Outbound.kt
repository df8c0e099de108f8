// Stand-in for the host's outbound connection setting: hosts listed in it are refused.
package jetbrains.youtrack.service

import org.springframework.stereotype.Component
import java.net.URI

@Component
class OutboundConnectionManager {
    var refusedHosts: Set<String> = emptySet()

    fun isConnectionAllowed(url: String) = URI(url).host !in refusedHosts
}

class ConnectionToRemoteHostNotAllowedException(message: String) : RuntimeException(message)
