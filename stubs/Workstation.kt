// Stand-in for the paired Windows workstation (the desktop app's remote API), which is not here.
// Written from RemoteApi's calls: HTTPS on 127.0.0.1:443 as workstation.tailnet.ts.net (stubs/hosts maps
// the name, stubs/truststore.p12 trusts its self-signed certificate), pairing with the id and code of
// its printed link, every signed call checked against the paired device's key, the chat kept in
// memory, the scheduler answered from stubs/workstation-data.json, alerts queued until acknowledged
// and controls run against a context mode.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class Workstation private constructor(private val port: Int) {
    private class Device(val name: String, val token: String, val publicKey: PublicKey)
    private class Refusal(val status: Int, message: String) : Exception(message)

    private val random = SecureRandom()
    private val pairing = pairingState()
    val pairingLink: String get() = "https://$HOST/?pairing=${pairing[0]}&code=${pairing[1]}"
    private val devices = ConcurrentHashMap<String, Device>()
    private var server: HttpsServer? = null
    private val chat = mutableListOf<JSONObject>()
    private var data = JSONObject()
    private var deliveries = JSONArray()
    private var mode = ""

    init {
        reset()
    }

    /** Chat, alert queue and controls back to a data file; paired devices stay paired. */
    @Synchronized
    fun reset(dataFile: String = "stubs/workstation-data.json") {
        data = JSONObject(File(dataFile).readText())
        deliveries = data.optJSONArray("deliveries") ?: JSONArray()
        mode = data.optJSONObject("controls")?.optString("mode").orEmpty()
        chat.clear()
    }

    fun start(): Workstation = apply {
        if (server != null) return@apply
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/workstation.p12").inputStream().use { keys.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange -> answer(exchange) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val (status, json) = try {
            200 to route(exchange.requestMethod, exchange.requestURI.rawPath, exchange.requestBody.readBytes(), exchange)
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", refusal.message)
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * Synchronized on the instance, so requests are answered one at a time. Any code holding the
     * monitor of Workstation.running() stalls every request until it lets go.
     */
    @Synchronized
    private fun route(method: String, path: String, body: ByteArray, exchange: HttpExchange): JSONObject {
        val json = if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8))
        if (method == "POST" && path == "/v1/remote/pair") return pair(json)
        val device = verify(method, path, body, exchange)
        return when {
            method == "GET" && path == "/v1/remote/chat" ->
                JSONObject().put("model", MODEL).put("events", JSONArray(chat))
            method == "POST" && path == "/v1/remote/chat" -> {
                val prompt = json.optString("content")
                if (prompt.isBlank()) throw Refusal(400, "Message is empty.")
                chat += event("user", prompt)
                // The reply is built here from the prompt alone: "  two words " is trimmed and
                // split on whitespace, giving "(2 words)".
                chat += event("assistant", "Received \"$prompt\" (${prompt.trim().split(Regex("\\s+")).size} words) from ${device.name}.")
                JSONObject().put("accepted", true)
            }
            method == "POST" && path == "/v1/remote/chat/initialize" -> {
                if (chat.none { it.getString("role") == "assistant" }) chat += event("assistant", "Remote session ready for ${device.name}.")
                JSONObject().put("initialized", true)
            }
            method == "POST" && path == "/v1/remote/chat/reset" -> {
                chat.clear()
                JSONObject().put("reset", true)
            }
            method == "GET" && path == "/v1/remote/scheduler" -> data.getJSONObject("scheduler")
            method == "GET" && path == "/v1/remote/notifications" -> JSONObject().put("deliveries", deliveries)
            method == "POST" && path.startsWith("/v1/remote/notifications/") -> {
                val id = path.removePrefix("/v1/remote/notifications/")
                val index = (0 until deliveries.length()).firstOrNull { deliveries.getJSONObject(it).optString("") == id }
                    ?: throw Refusal(404, "Unknown notification delivery.")
                deliveries.remove(index)
                JSONObject().put("acknowledged", true)
            }
            method == "GET" && path == "/v1/remote/controls/manifest" -> manifest()
            method == "POST" && path == "/v1/remote/controls/invoke" -> invoke(json)
            else -> throw Refusal(404, "not_found")
        }
    }

    private fun pair(json: JSONObject): JSONObject {
        if (json.optString("pairingId") != pairing[0] || json.optString("code") != pairing[1]) {
            throw Refusal(403, "Pairing code is not valid.")
        }
        if (json.optString("productId") != PRODUCT_ID) throw Refusal(409, "This workstation pairs $PRODUCT_ID phones only.")
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(json.getString("publicKey"))))
        val deviceId = UUID.randomUUID().toString()
        val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        devices[deviceId] = Device(json.optString("deviceName"), token, key)
        return JSONObject().put("productId", PRODUCT_ID).put("deviceId", deviceId).put("token", token)
    }

    // The phone signs METHOD, PATH, TIMESTAMP, NONCE and BODYHASH, one per line; the nonce is taken
    // from its header and the body hash is made the way the phone makes it.
    private fun verify(method: String, path: String, body: ByteArray, exchange: HttpExchange): Device {
        fun header(name: String) = exchange.requestHeaders.getFirst(name).orEmpty()
        val device = devices[header("X-FAI-Remote-Device")] ?: throw Refusal(401, "Unknown device.")
        if (header("Authorization") != "Bearer ${device.token}") throw Refusal(401, "Invalid device token.")
        val timestamp = header("X-FAI-Remote-Timestamp")
        if (abs(Instant.now().epochSecond - (timestamp.toLongOrNull() ?: 0L)) > 300) throw Refusal(401, "Stale request.")
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "".format(Locale.US, it) }
        val signed = listOf(method, path, timestamp, header("X-FAI-Remote-Nonce"), bodyHash).joinToString("\n")
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(device.publicKey)
        verifier.update(signed.toByteArray(Charsets.UTF_8))
        val valid = runCatching { verifier.verify(Base64.getDecoder().decode(header("X-FAI-Remote-Signature"))) }.getOrDefault(false)
        if (!valid) throw Refusal(401, "Invalid request signature.")
        return device
    }

    private fun controls(): List<JSONObject> = data.getJSONObject("controls").getJSONArray("controls").let { items ->
        (0 until items.length()).map { items.getJSONObject(it) }
    }

    private fun enabled(control: JSONObject): Boolean =
        control.optJSONArray("modes")?.let { modes -> (0 until modes.length()).any { modes.getString(it) == mode } } ?: true

    private fun manifest(): JSONObject = JSONObject()
        .put("productId", PRODUCT_ID)
        .put("context", JSONObject().put("mode", mode))
        .put("controls", JSONArray(controls().map { JSONObject(it.toString()).put("enabled", enabled(it)) }))

    private fun invoke(json: JSONObject): JSONObject {
        val control = controls().firstOrNull { it.optString("") == json.optString("controlId") }
            ?: throw Refusal(404, "Unknown control.")
        if (control.optString("revision", "1") != json.optString("revision")) throw Refusal(409, "Control changed; refresh the manifest.")
        if (!enabled(control)) throw Refusal(409, "${control.getString("label")} is not available in $mode.")
        val values = json.optJSONObject("values") ?: JSONObject()
        val required = control.optJSONObject("arguments")?.optJSONArray("required") ?: JSONArray()
        for (index in 0 until required.length()) {
            if (values.optString(required.getString(index)).isBlank()) throw Refusal(400, "Missing ${required.getString(index)}.")
        }
        control.optString("setsMode").takeIf { it.isNotBlank() }?.let { mode = it }
        control.put("revision", (control.optString("revision", "1").toInt() + 1).toString())
        return JSONObject().put("status", "completed").put("mode", mode)
    }

    private fun event(role: String, content: String) =
        JSONObject().put("role", role).put("content", content).put("timestamp", Instant.now().toString())

    // The pairing id and code are kept in target/ like the desktop keeps its own, so a link printed
    // by one start still pairs after the next.
    private fun pairingState(): List<String> {
        val file = File("target/workstation-pairing.txt")
        if (file.isFile) return file.readLines()
        val created = listOf(UUID.randomUUID().toString(), (0 until 6).joinToString("") { random.nextInt(10).toString() })
        file.parentFile.mkdirs()
        file.writeText(created.joinToString("\n"))
        return created
    }

    companion object {
        const val HOST = "workstation.tailnet.ts.net"
        const val PRODUCT_ID = "fai-unreal"
        const val MODEL = "workstation-agent"
        private val PASSWORD = "standin".toCharArray()
        private var shared: Workstation? = null

        /** The one stand-in of this JVM, listening on port 443 until stopped. */
        @Synchronized
        fun running(): Workstation = (shared ?: Workstation(443).also { shared = it }).start()
    }
}
