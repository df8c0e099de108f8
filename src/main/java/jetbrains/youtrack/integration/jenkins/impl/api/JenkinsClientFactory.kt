/*
 * Builds and caches Jenkins REST clients, one per distinct set of connection settings. Both get
 * methods turn the settings into a single space-joined string key and return the cached client for
 * that key, or build a new one. Building a client first asks the outbound connection manager
 * whether the URL may be contacted, then sets up an Apache HTTP client with the stored SSL key and
 * the timeouts. The resulting connection is wrapped in a logging adapter and a JenkinsRestClient.
 * The cache is a WeakHashMap, so entries may be dropped after garbage collection and rebuilt on
 * the next call.
 */
package jetbrains.youtrack.integration.jenkins.impl.api

import com.offbytwo.jenkins.client.JenkinsHttpClient
import com.offbytwo.jenkins.client.JenkinsHttpConnection
import java.net.URI
import java.util.WeakHashMap
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.integration.jenkins.persistent.XdJenkinsServer
import jetbrains.youtrack.service.ConnectionToRemoteHostNotAllowedException
import jetbrains.youtrack.service.OutboundConnectionManager
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.HttpClientBuilder
import org.springframework.stereotype.Component

@Component
class JenkinsClientFactory {
    private val clients = WeakHashMap<String, JenkinsRestClient>()

    /**
     * Locks on the factory instance, like the other get, so the non-thread-safe WeakHashMap is
     * never changed by two callers at once.
     */
    @Synchronized
    fun get(server: XdJenkinsServer): JenkinsRestClient {
        // If createJenkinsServer throws, getOrPut stores nothing and the exception reaches the
        // caller.
        return clients.getOrPut(
                getKey(server), {
            createJenkinsServer(
                    server.url,
                    server.login,
                    server.password,
                    server.readTimeOut,
                    server.socketTimeOut,
                    server.sslKey
            )
        })
    }

    @Synchronized
    fun get(url: String, login: String, password: String, readTimeout: Int, socketTimeout: Int, key: XdStorageEntry?): JenkinsRestClient {
        return clients.getOrPut(
                getKey(url, login, password, readTimeout, socketTimeout, key), {
            createJenkinsServer(url, login, password, readTimeout, socketTimeout, key)
        })
    }

    private fun getKey(server: XdJenkinsServer): String {
        return getKey(
                server.url,
                server.login,
                server.password,
                server.readTimeOut,
                server.socketTimeOut,
                server.sslKey
        )
    }

    /**
     * Any change to any setting gives a new key and so a new client; for example U, L, P, 30, 60
     * and no SSL key give "U L P 30 60 null".
     */
    private fun getKey(url: String, login: String, password: String, readTimeout: Int, socketTimeout: Int, key: XdStorageEntry?): String {
        return "${url} ${login} ${password} ${readTimeout} ${socketTimeout} ${key?.keystoreAlias}"
    }

    private fun createJenkinsServer(url: String, login: String, password: String, readTimeout: Int, socketTimeout: Int, key: XdStorageEntry?): JenkinsRestClient {
        // Checked before anything is built, so a URL that is not allowed never gets a client or a
        // cache entry.
        if (!getOutboundConnectionManager().isConnectionAllowed(url)) {
            throw ConnectionToRemoteHostNotAllowedException("Connection to ${url} is not allowed")
        }

        val builder = HttpClientBuilder
                .create()
                .setSSLContext(createSSLContext(key))
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(readTimeout * 1000)
                        .setConnectionRequestTimeout(readTimeout * 1000)
                        .setSocketTimeout(socketTimeout * 1000).build())

        val client = JenkinsHttpClient(URI(url), builder, login, password)

        return JenkinsRestClient(LoggingJenkinsHttpClientAdapter(client))
    }
}

fun getOutboundConnectionManager(): OutboundConnectionManager {
    val simpleName = OutboundConnectionManager::class.java.simpleName
    // The bean name is the class's simple name with its first letter lowercased:
    // "OutboundConnectionManager" becomes "outboundConnectionManager".
    return ServiceLocator.getBean(simpleName.take(1).toLowerCase() + simpleName.drop(1)) as OutboundConnectionManager
}
