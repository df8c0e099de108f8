/*
 * Wraps a Jenkins API client built on an Apache HTTP client that carries the configured SSL
 * context and timeouts. It checks whether a server is compatible, lists views and jobs, and
 * fetches the finished builds in a processor's pending range, turning each into a build record.
 * Timeouts are given in seconds and converted to milliseconds.
 */
package jetbrains.youtrack.jenkins.client

import com.offbytwo.jenkins.JenkinsServer
import com.offbytwo.jenkins.client.JenkinsHttpClient
import com.offbytwo.jenkins.helper.JenkinsVersion
import com.offbytwo.jenkins.helper.Range
import com.offbytwo.jenkins.model.Job
import com.offbytwo.jenkins.model.View
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.jenkins.persistent.XdJenkinsChangeProcessor
import jetbrains.youtrack.jenkins.persistent.XdJenkinsServer
import mu.KLogging
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.HttpClientBuilder
import java.net.URI

class JenkinsClient(
    url: String,
    login: String,
    password: String,
    readTimeout: Int,
    socketTimeout: Int,
    sslKey: XdStorageEntry?
) {
    constructor(server: XdJenkinsServer) : this(
        server.url,
        server.login,
        server.password,
        server.readTimeOut,
        server.socketTimeOut,
        server.sslKey
    )

    private val jenkins : JenkinsServer

    /**
     * readTimeout sets both the connect timeout and the connection-request timeout; for example,
     * 30 becomes 30000 ms.
     */
    init {
        val builder = HttpClientBuilder.create()
            .setSSLContext(createSSLContext(sslKey))
            .setDefaultRequestConfig(
                RequestConfig.custom()
                    .setConnectTimeout(readTimeout * 1000)
                    .setConnectionRequestTimeout(readTimeout * 1000)
                    .setSocketTimeout(socketTimeout * 1000)
                    .build()
            )
        jenkins = JenkinsServer(JenkinsHttpClient(URI(url), builder, login, password))
    }

    /**
     * Returns null when every check passes, and otherwise a localized reason. Any exception from
     * the calls is logged and turned into the connection-failed message.
     */
    fun testConnection(): String? {
        try {
            val version = jenkins.version

            if (!isSupportedJenkinsVersion(version)) {
                return localizer.localizedMsg("JenkinsClient.incompatible_version",
                    version.toString(),
                    MINIMUM_COMPATIBLE_VERSION_1X,
                    MINIMUM_COMPATIBLE_VERSION_2X
                )
            }

            // Requires the last-changes plugin to be installed and active.
            val lastChangesPlugin = jenkins.pluginManager.plugins.find { it.shortName == "last-changes" }

            if (lastChangesPlugin == null) {
                return localizer.localizedMsg("JenkinsClient.no_last_changes_plugin")
            } else if (!lastChangesPlugin.isActive) {
                return localizer.localizedMsg("JenkinsClient.last_changes_plugin_disabled")
            }
        } catch (e: Exception) {
            logger.warn("Jeknins server connection test failed", e)
            return localizer.localizedMsg("JenkinsClient.connection_test_failed", e.message)
        }

        return null
    }

    /**
     * 1.x versions are accepted from 1.651.3 up to below 2.0, and 2.x versions from 2.15 on. For
     * example, 1.700 passes and 2.10 fails.
     */
    private fun isSupportedJenkinsVersion(version: JenkinsVersion) =
        (version.isGreaterOrEqual(MINIMUM_COMPATIBLE_VERSION_1X) && version.isLessThan("2.0")) ||
            (version.isGreaterOrEqual(MINIMUM_COMPATIBLE_VERSION_2X))

    fun getViews(): Map<String, View> = jenkins.views

    fun getJobs(viewId: String): Map<String, Job> = jenkins.getJobs(viewId)

    /**
     * Requests the job's builds within the pending range, skips any build still running, and wraps
     * the rest as build records.
     */
    fun getBuilds(processor: XdJenkinsChangeProcessor): Iterable<JenkinsBuildDto> = jenkins
        .getJob(processor.job).getAllBuilds(getPendingBuildRange(processor))
        .filter { !it.details().isBuilding }
        .map { JenkinsBuildDto(processor, it) }


    /**
     * The range end is the last build number, running or not, minus the stored last build id, e.g.
     * 120 - 115 gives 5.
     */
    private fun getPendingBuildRange(processor: XdJenkinsChangeProcessor): Range {
        return Range.build().to(jenkins.getJob(processor.job).lastBuild.number - processor.jenkinsLastBuildId).build()
    }

    /**
     * These minimum versions drive the compatibility check and also appear in the
     * incompatible-version message.
     */
    companion object : KLogging() {
        const val MINIMUM_COMPATIBLE_VERSION_1X = "1.651.3"
        const val MINIMUM_COMPATIBLE_VERSION_2X = "2.15"
    }
}
