// A stand-in for a Jenkins server: it serves the Jenkins JSON API from a data file,
// for the plug-in's jobs and tests (no real Jenkins can run here).
// The data file is re-read on every request, so it can be edited between pulls. Its format:
//   {"version": "2.60.3", "login": "admin", "password": "admin-secret",
//    "plugins": [{"shortName": "git", "active": true}],
//    "views": [{"name": "All", "description": "Every job", "jobs": ["<top-level job name>"]}],
//    "jobs": [{"name": "demo-app", "builds": [{"number": 1, "timestamp": <millis>, "result": "SUCCESS",
//                "building": false, "changes": [{"author": "Jane Doe", "comment": "...", "commitId": "a1b2c3",
//                "timestamp": <millis>, "paths": ["src/Login.kt"]}]}]},
//             {"name": "tools", "jobs": [<jobs as above>]}]}
// A job with a "jobs" array is a folder (any depth). Run: main <data file> <port>
package stubs.jenkins

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.Base64

private val mapper = ObjectMapper()

fun startJenkinsStandIn(dataFile: File, port: Int): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange ->
        try {
            handle(exchange, mapper.readTree(dataFile), "http://127.0.0.1:${server.address.port}/")
        } finally {
            exchange.close()
        }
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startJenkinsStandIn(File(args[0]), args[1].toInt())
    println("Jenkins stand-in on http://127.0.0.1:${server.address.port}/ serving ${args[0]}")
}

private fun handle(exchange: HttpExchange, data: JsonNode, base: String) {
    val credentials = data.path("login").asText() + ":" + data.path("password").asText()
    val expected = "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray())
    // Only this exact login:password Basic header passes, unlike Jenkins, which also accepts an
    // API token in place of the password.
    if (exchange.requestHeaders.getFirst("Authorization") != expected) {
        exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"Jenkins\"")
        return send(exchange, 401, null)
    }
    exchange.responseHeaders.add("X-Jenkins", data.path("version").asText())
    val path = exchange.requestURI.path // decoded; the query below too
    // Paths not ending in /api/json get 404 here, unlike Jenkins, which serves HTML pages there.
    val answer = if (!path.endsWith("/api/json")) null else {
        val segments = path.removeSuffix("/api/json").split("/").filter { it.isNotEmpty() }
        answer(data, base, segments, exchange.requestURI.query ?: "")
    }
    send(exchange, if (answer == null) 404 else 200, answer)
}

private fun send(exchange: HttpExchange, status: Int, body: Any?) {
    val bytes = if (body == null) ByteArray(0) else mapper.writeValueAsBytes(body)
    exchange.responseHeaders.add("Content-Type", "application/json;charset=utf-8")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
}

private fun answer(data: JsonNode, base: String, segments: List<String>, query: String): Any? {
    if (segments.isEmpty()) {
        val views = data.path("views").map { mapOf("name" to name(it), "url" to viewUrl(base, name(it))) }
        return mapOf("views" to views, "jobs" to data.path("jobs").map { jobRef(base, name(it)) })
    }
    if (segments == listOf("pluginManager")) {
        return mapOf("plugins" to data.path("plugins").map {
            mapOf("shortName" to it.path("shortName").asText(), "active" to it.path("active").asBoolean())
        })
    }
    if (segments.size == 2 && segments[0] == "view") {
        val view = data.path("views").firstOrNull { name(it) == segments[1] } ?: return null
        return mapOf(
            "name" to name(view),
            "description" to view.path("description").asText(),
            "url" to viewUrl(base, name(view)),
            "jobs" to view.path("jobs").map { jobRef(base, it.asText()) }
        )
    }
    // /job/<a>/job/<b>/... optionally followed by a build number
    var job: JsonNode? = null
    var url = base
    var i = 0
    while (i + 1 < segments.size && segments[i] == "job") {
        val children = job?.path("jobs") ?: data.path("jobs")
        job = children.firstOrNull { name(it) == segments[i + 1] } ?: return null
        url += "job/" + encode(segments[i + 1]) + "/"
        i += 2
    }
    if (job == null) return null
    return when (segments.size - i) {
        0 -> jobAnswer(job, url, query)
        1 -> job.path("builds").firstOrNull { it.path("number").asText() == segments[i] }?.let { buildAnswer(it, url) }
        else -> null
    }
}

private fun jobAnswer(job: JsonNode, url: String, query: String): Any {
    if (job.has("jobs")) {
        return mapOf("name" to name(job), "url" to url, "jobs" to job.path("jobs").map { jobRef(url, name(it)) })
    }
    val builds = job.path("builds").sortedByDescending { it.path("number").asInt() }
    fun ref(build: JsonNode) =
        mapOf("number" to build.path("number").asInt(), "url" to url + build.path("number").asInt() + "/")
    // Only the presence of allBuilds and a {from,to} range are read; other tree fields are ignored
    // and full objects returned, unlike Jenkins, which trims output to the tree.
    if (query.contains("allBuilds")) {
        // Range {from,to}: indexes into the newest-first list, from inclusive, to exclusive
        val range = Regex("\\{(\\d*),(\\d*)\\}").find(query)
        val from = (range?.groupValues?.get(1)?.toIntOrNull() ?: 0).coerceAtMost(builds.size)
        val to = (range?.groupValues?.get(2)?.toIntOrNull() ?: builds.size).coerceIn(from, builds.size)
        return mapOf("allBuilds" to builds.subList(from, to).map { ref(it) })
    }
    return mapOf(
        "name" to name(job),
        "url" to url,
        "builds" to builds.map { ref(it) },
        "lastBuild" to builds.firstOrNull()?.let { ref(it) },
        "lastCompletedBuild" to builds.firstOrNull { !it.path("building").asBoolean() }?.let { ref(it) }
    )
}

private fun buildAnswer(build: JsonNode, jobUrl: String): Any {
    val building = build.path("building").asBoolean()
    val items = build.path("changes").map {
        mapOf(
            "author" to mapOf("fullName" to it.path("author").asText()),
            "comment" to it.path("comment").asText(),
            "commitId" to it.path("commitId").asText(),
            "timestamp" to it.path("timestamp").asLong().toString(),
            "affectedPaths" to it.path("paths").map { path -> path.asText() }
        )
    }
    return mapOf(
        "number" to build.path("number").asInt(),
        "url" to jobUrl + build.path("number").asInt() + "/",
        "timestamp" to build.path("timestamp").asLong(),
        "result" to if (building) null else build.path("result").textValue(),
        "building" to building,
        "changeSets" to if (items.isEmpty()) emptyList() else listOf(mapOf("kind" to "git", "items" to items))
    )
}

private fun name(node: JsonNode) = node.path("name").asText()

private fun encode(name: String) = URLEncoder.encode(name, "UTF-8").replace("+", "%20")

private fun jobRef(parentUrl: String, name: String) =
    mapOf("name" to name, "url" to parentUrl + "job/" + encode(name) + "/")

private fun viewUrl(base: String, name: String) = base + "view/" + encode(name) + "/"
