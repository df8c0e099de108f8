/*
 * Wraps a Jenkins HTTP client and forwards every call to it, adding logging only to GET requests.
 * A plain GET returns the raw response body and logs it at debug level. A typed GET reuses that
 * call, then parses the body into the requested model. Any exception from either GET is logged as
 * a warning with its path and rethrown unchanged. Every other call is passed straight through with
 * no logging.
 */
package jetbrains.youtrack.integration.jenkins.impl.api

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.offbytwo.jenkins.client.JenkinsHttpClient
import com.offbytwo.jenkins.client.JenkinsHttpConnection
import com.offbytwo.jenkins.model.BaseModel
import mu.KLogging
import org.apache.http.HttpResponse
import org.apache.http.NameValuePair
import org.apache.http.entity.ContentType
import java.io.File
import java.io.InputStream
import java.net.URI

class LoggingJenkinsHttpClientAdapter(
        internal val delegate: JenkinsHttpClient) : JenkinsHttpConnection {

  /**
   * Ignores JSON properties that the model classes do not declare, so extra fields in a Jenkins
   * response do not make parsing fail.
   */
  private val mapper = ObjectMapper().apply {
    disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
  }

  companion object : KLogging()

  override fun close() {
    delegate.close()
  }

  override fun getFile(uri: URI?): InputStream {
    return delegate.getFile(uri)
  }

  override fun getJenkinsVersion(): String {
    return delegate.jenkinsVersion
  }

  override fun <T : BaseModel> getQuietly(path: String, cls: Class<T>?): T {
    return delegate.getQuietly<T>(path, cls)
  }

  override fun isJenkinsVersionSet(): Boolean {
    return delegate.isJenkinsVersionSet
  }

  override fun <T : BaseModel> get(path: String?, cls: Class<T>?): T = withErrorsLogged(path) {
    // Fetches the body through the logging get below, so it is debug-logged before parsing. The
    // parsed model gets this adapter as its client. A JSON null body makes the non-null assertion
    // throw, and that exception is logged and rethrown.
    mapper.readValue(get(path), cls)!!.also { it.client = this }
  }

  override fun get(path: String?): String = withErrorsLogged(path) {
    val result: String = delegate.get(path)
    logger.debug { "Request to Jenkins $path results in\n$result" }
    result
  }

  /**
   * Runs the request and returns its result as is; on any exception it logs a warning naming the
   * path, then rethrows the same exception.
   */
  private fun <R> withErrorsLogged(path: String?, closure: () -> R): R {
    try {
      return closure()
    } catch (e: Exception) {
      logger.warn("Request to Jenkins $path results in error", e)
      throw e
    }
  }

  override fun post(path: String?) {
    delegate.post(path)
  }

  override fun <R : BaseModel?, D> post(path: String?, data: D, cls: Class<R>?): R {
    return delegate.post(path, data, cls)
  }

  override fun <R : BaseModel?, D> post(path: String?, data: D, cls: Class<R>?, encode: Boolean): R {
    return delegate.post(path, data, cls, encode)
  }

  override fun <R : BaseModel?, D> post(path: String?, data: D, cls: Class<R>?, files: MutableMap<String, File>?, encode: Boolean): R {
    return delegate.post(path, data, cls, files, encode)
  }

  override fun post(path: String?, encode: Boolean) {
    return delegate.post(path, encode)
  }

  override fun post_form(path: String?, params: MutableMap<String, String>?, encode: Boolean) {
    delegate.post_form(path, params, encode)
  }

  override fun post_form_with_result(path: String?, params: MutableList<NameValuePair>?, encode: Boolean): HttpResponse {
    return delegate.post_form_with_result(path, params, encode)
  }

  override fun post_text(path: String?, body: String?, encode: Boolean): String {
    return delegate.post_text(path, body, encode)
  }

  override fun post_text(path: String?, data: String?, contentType: ContentType?, encode: Boolean): String {
    return delegate.post_text(path, data, contentType, encode)
  }

  override fun post_xml(path: String?, xml: String?): String {
    return delegate.post_xml(path, xml)
  }

  override fun post_xml(path: String?, xml: String?, encode: Boolean): String {
    return delegate.post_xml(path, xml, encode)
  }
}
