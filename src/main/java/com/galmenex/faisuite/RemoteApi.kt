/*
 * RemoteApi pairs the phone with a host reachable over a private .ts.net HTTPS endpoint, and then
 * makes device-signed JSON calls for chat, scheduler state, notifications and remote controls.
 * Pairing writes ConnectionSettings through ConnectionStore. signedRequest and signedBytes read
 * those settings back and refuse to run until the phone is paired. All traffic goes through
 * execute, which walks a list of VPN/default-network and route-address attempts. It retries only
 * connection-level failures and caps each response at a size limit. Control icons come back from
 * signedBytes only after their path matches the icon pattern and their bytes pass validPng; then
 * they are stored in the optional ControlIconCache.
 */
package com.galmenex.faisuite

import android.net.Network
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The store supplies the saved settings and the VPN network used for routing. Without an
 * iconCache, cacheMissingControlIcons returns 0 and cachedControlIcon returns null.
 */
class RemoteApi(
    private val store: ConnectionStore,
    private val iconCache: ControlIconCache? = null
) {
    /**
     * Set from the response's "model" field by chat and resetChat. org.json's optString gives an
     * empty string when that field is absent.
     */
    var currentModel: String = ""
        private set
    /**
     * Accepts either an https link, whose authority becomes the endpoint, or a link with host
     * "pair" that carries the endpoint in its "endpoint" query parameter. Both forms must also
     * carry "pairing" and "code". Any missing piece throws IllegalStateException before a network
     * call is made.
     */
    suspend fun pair(pairingPayload: String, deviceName: String): ConnectionSettings = withContext(Dispatchers.IO) {
        val parsed = Uri.parse(pairingPayload.trim())
        val endpoint = when {
            parsed.scheme == "https" && !parsed.host.isNullOrBlank() ->
                "https://${parsed.authority}".trimEnd(*charArrayOf())
            parsed.scheme == "" && parsed.host == "pair" ->
                parsed.getQueryParameter("endpoint")?.trimEnd(*charArrayOf()) ?:
                    throw IllegalStateException("Pairing endpoint missing.")
            else -> throw IllegalStateException("Invalid pairing link.")
        }
        val pairingId = parsed.getQueryParameter("pairing") ?: throw IllegalStateException("Pairing id missing.")
        val code = parsed.getQueryParameter("code") ?: throw IllegalStateException("Pairing code missing.")
        // The route hints can come out blank. They are passed straight to request, so the pairing
        // call can use them before any settings exist.
        val routeAddress = normalizeTailscaleRouteV4(parsed.getQueryParameter("tailscaleIp"))
        val routeAddressV6 = normalizeTailscaleRouteV6(parsed.getQueryParameter("tailscaleIp6"))
        // Logs only whether each route hint is present, never the address itself.
        Log.i("fAI-Remote", "Pairing payload routes: IPv4=${routeAddress.isNotBlank()}" + "" + routeAddressV6.isNotBlank())
        val target = if (parsed.scheme == "https") parsed else Uri.parse(endpoint)
        // For an https link the link itself is checked, so a path beyond "/" or an explicit port
        // other than 443 fails here with IllegalArgumentException. The same happens with user info
        // or a host outside .ts.net.
        require(endpoint.startsWith("https://") &&
            target.host.orEmpty().lowercase(Locale.ROOT).endsWith(".ts.net") &&
            target.port in listOf(-1, 443) && target.userInfo.isNullOrEmpty() &&
            target.path in listOf("", "/")) { "Pairing endpoint must use private Tailscale HTTPS." }
        // Settings are null here, so execute sends this call unsigned. The device public key is
        // sent so the host can verify later signatures.
        val json = request(endpoint, "POST", "/v1/remote/pair", JSONObject()
            .put("pairingId", pairingId)
            .put("code", code)
            .put("deviceName", deviceName.trim())
            .put("publicKey", DeviceIdentity.publicKey())
            .put("clientType", "android")
            .put("productId", ProductProfile.id)
            .put("profile", ProductProfile.profile), null, routeAddress, routeAddressV6)
        // The product id is normalized through RemoteProtocol before comparing. On a mismatch
        // nothing is written to the store.
        require(RemoteProtocol.productId(json.optString("productId")) == ProductProfile.id) {
            "Pairing product does not match this app."
        }
        // Settings are persisted only after every check passes. getString throws if deviceId or
        // token is missing, which also prevents the write.
        ConnectionSettings(endpoint, json.getString("deviceId"), json.getString("token"), deviceName.trim(), routeAddress, routeAddressV6).also(store::write)
    }

    suspend fun chat(): List<RemoteChatEvent> = withContext(Dispatchers.IO) {
        val json = signedRequest("GET", "/v1/remote/chat", null)
        currentModel = json.optString("model")
        parseEvents(json.optJSONArray("events") ?: JSONArray())
    }

    /**
     * Blank messages are rejected locally. The content is trimmed before sending.
     */
    suspend fun send(message: String): JSONObject = withContext(Dispatchers.IO) {
        require(message.isNotBlank()) { "Message is empty." }
        signedRequest("POST", "/v1/remote/chat", JSONObject().put("content", message.trim()))
    }
    suspend fun initializeChat(): JSONObject = withContext(Dispatchers.IO) {
        signedRequest("POST", "/v1/remote/chat/initialize", null)
    }
    /**
     * The reset response is discarded. The chat is then fetched again so the caller gets the
     * post-reset events and currentModel is refreshed.
     */
    suspend fun resetChat(): List<RemoteChatEvent> = withContext(Dispatchers.IO) {
        signedRequest("POST", "/v1/remote/chat/reset", null)
        val json = signedRequest("GET", "/v1/remote/chat", null)
        currentModel = json.optString("model")
        parseEvents(json.optJSONArray("events") ?: JSONArray())
    }
    /**
     * Makes up to three requests. If no event has role "assistant", the host is asked to
     * initialize the chat and the chat is fetched again. parseEvents defaults a missing role to
     * "assistant", so an event without a role counts as one.
     */
    suspend fun initializedChat(): List<RemoteChatEvent> {
        val events = chat()
        if (events.any { it.role == "assistant" }) return events
        initializeChat()
        return chat()
    }

    /**
     * Handles two payload shapes. RemoteProtocol decides from protocolVersion (default 1) and
     * productId whether the current contract applies, and that choice selects the array names and
     * field mappings used below. Each missing array becomes an empty one.
     */
    suspend fun scheduler(): RemoteSchedulerSnapshot = withContext(Dispatchers.IO) {
        val json = signedRequest("GET", "/v1/remote/scheduler", null)
        val current = RemoteProtocol.usesCurrentSchedulerContract(
            json.optInt("protocolVersion", 1),
            json.optString("productId")
        )
        val schedules = mutableListOf<RemoteSchedule>()
        val runs = mutableListOf<RemoteRun>()
        val monitors = mutableListOf<RemoteMonitor>()
        val events = mutableListOf<RemoteTaskEvent>()
        val scheduleItems = json.optJSONArray(if (current) "scheduled" else "schedules") ?: JSONArray()
        val runItems = json.optJSONArray("runs") ?: JSONArray()
        val monitorItems = json.optJSONArray(if (current) "monitored" else "monitors") ?: JSONArray()
        val eventItems = json.optJSONArray(if (current) "events" else "triggerEvents") ?: JSONArray()
        for (index in 0 until scheduleItems.length()) {
            val item = scheduleItems.getJSONObject(index)
            // In the current shape, the cadence text is built from whichever of scheduleType, cron
            // and timeZoneId are non-blank, in that order.
            schedules += if (current) RemoteSchedule(
                item.optString(""), item.optString("name"), item.optBoolean("enabled"),
                listOf(item.optString("scheduleType"), item.optString("cron"), item.optString("timeZoneId"))
                    .filter(String::isNotBlank).joinToString(""),
                item.optString("").ifBlank { null }
            ) else RemoteSchedule(
                item.optString(""), item.optString("title"), item.optBoolean("enabled"),
                item.optString("cadence"), item.optString("").ifBlank { null }
            )
        }
        for (index in 0 until runItems.length()) {
            val item = runItems.getJSONObject(index)
            // In the current shape the run detail is the reply, or the error when the reply is
            // blank. The legacy shape uses "detail" directly.
            runs += RemoteRun(
                item.optString("scheduleId"), item.optString("status"),
                item.optString(if (current) "createdUtc" else "runAtUtc"),
                if (current) item.optString("reply").ifBlank { item.optString("error") }
                else item.optString("detail")
            )
        }
        for (index in 0 until monitorItems.length()) {
            val item = monitorItems.getJSONObject(index)
            // Legacy monitors carry no progress data. Status is derived from "enabled", the
            // operation is the first event type (default "event"), and the target is the first
            // trigger key.
            monitors += if (current) RemoteMonitor(
                item.optString(""), item.optString("name"), item.optString("status"),
                item.optString("operationType"), item.optString("targetId"),
                item.optBoolean("determinate"), item.optDoubleOrNull("progress"),
                item.optString("outputPath"), item.optString("updatedUtc")
            ) else RemoteMonitor(
                item.optString(""), item.optString("title"),
                if (item.optBoolean("enabled")) "armed" else "disabled",
                parseStrings(item.optJSONArray("eventTypes")).firstOrNull() ?: "event",
                parseStrings(item.optJSONArray("triggerKeys")).firstOrNull().orEmpty(),
                false, null, "", item.optString("updatedAtUtc")
            )
        }
        for (index in 0 until eventItems.length()) {
            if (current) {
                val item = eventItems.getJSONObject(index)
                events += RemoteTaskEvent(
                    item.optString(""), item.optString("timestampUtc"),
                    item.optString("eventType"), item.optString("status"),
                    item.optString("triggerKey"), item.optString("monitorId"),
                    item.optString("targetId"), item.optIntOrNull("frame"),
                    item.optIntOrNull("frameStart"), item.optIntOrNull("frameEnd"),
                    item.optString("outputPath"), item.optString("error")
                )
                continue
            }
            // Legacy events wrap their data in an "event" object. Entries without one are skipped
            // rather than failing the whole snapshot.
            val tauri = eventItems.getJSONObject(index)
            val event = tauri.optJSONObject("event") ?: continue
            val context = event.optJSONObject("context") ?: JSONObject()
            val frames = Regex("")
                .findAll(context.optString("frameRange"))
                .mapNotNull { it.value.toIntOrNull() }
                .toList()
            // The frame start and end come from the first and second integers in the frame list;
            // each is null when fewer integers parsed.
            events += RemoteTaskEvent(
                event.optString("eventId"), event.optString("occurredAtUtc"),
                event.optString("eventType"), event.optString("status"),
                event.optString("triggerKey"), "",
                context.optString("nodePath"), context.optIntOrNull("frame"),
                frames.getOrNull(0), frames.getOrNull(1),
                parseStrings(context.optJSONArray("outputPaths")).firstOrNull().orEmpty(), ""
            )
        }
        RemoteSchedulerSnapshot(schedules, runs, monitors, events)
    }
    /**
     * A missing title falls back to the product name. A blank "createdUtc" falls back to
     * "createdAtUtc".
     */
    suspend fun notifications(): List<RemoteNotification> = withContext(Dispatchers.IO) {
        val deliveries = signedRequest("GET", "/v1/remote/notifications", null)
            .optJSONArray("deliveries") ?: JSONArray()
        buildList {
            for (index in 0 until deliveries.length()) {
                val item = deliveries.getJSONObject(index)
                add(RemoteNotification(
                    item.optString(""), item.optString("title", ProductProfile.name),
                    item.optString("body"), item.optString("lifecycle"),
                    item.optString("createdUtc").ifBlank { item.optString("createdAtUtc") }
                ))
            }
        }
    }
    suspend fun acknowledgeNotification(deliveryId: String): JSONObject = withContext(Dispatchers.IO) {
        // The delivery id is checked against a pattern before it is interpolated into the request
        // path.
        require(Regex("").matches(deliveryId)) {
            "Invalid notification delivery."
        }
        signedRequest("POST", "/v1/remote/notifications/$deliveryId", null)
    }
    /**
     * Unlike pair, this compares the raw productId exactly, without normalization.
     */
    suspend fun controls(): RemoteControlManifest = withContext(Dispatchers.IO) {
        val json = signedRequest("GET", "/v1/remote/controls/manifest", null)
        require(json.optString("productId") == ProductProfile.id) { "Control manifest product mismatch." }
        // The mode may sit in a nested context object or directly under "context". It defaults to
        // "UNKNOWN" when neither exists.
        val context = json.optJSONObject("context")?.optJSONObject("context")
            ?: json.optJSONObject("context") ?: JSONObject()
        val items = json.optJSONArray("controls") ?: JSONArray()
        val entries = json.optJSONObject("icons")?.optJSONArray("entries") ?: JSONArray()
        // An icon entry is kept only when its token, path and hash all match their patterns. A
        // repeated token overwrites the earlier entry.
        val iconPaths = buildMap {
            for (index in 0 until entries.length()) {
                val entry = entries.optJSONObject(index) ?: continue
                val token = entry.optString("token")
                val relativePath = entry.optString("relativePath")
                val contentHash = entry.optString("contentHash")
                if (Regex("").matches(token) &&
                    Regex("").matches(relativePath) &&
                    Regex("").matches(contentHash)
                ) put(token, relativePath to contentHash)
            }
        }
        buildList {
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val arguments = item.optJSONObject("arguments") ?: JSONObject()
                val iconEntry = iconPaths[item.optString("iconToken")]
                // revision defaults to "1" and enabled defaults to true. The control is marked as
                // needing arguments only when arguments.required is a non-empty array. The icon
                // path and hash stay null when the token has no valid entry.
                add(RemoteControl(
                    item.optString(""), item.optString("label"), item.optString("category"),
                    item.optString("subcategory"), item.optString("iconToken"), item.optString("revision", "1"),
                    item.optBoolean("enabled", true),
                    arguments.optJSONArray("required")?.length()?.let { it > 0 } ?: false,
                    iconEntry?.first, iconEntry?.second
                ))
            }
        }.let { RemoteControlManifest(json.optString("productId"), context.optString("mode", "UNKNOWN"), it) }
    }

    /**
     * Downloads icons that are not yet cached, once per distinct hash. It stops after maximum
     * clamped to 1..8 downloads, so 20 becomes 8 and 0 becomes 1. It then prunes the cache to the
     * hashes in the manifest. A failed download throws out of the loop, so pruning is skipped on
     * that run.
     */
    suspend fun cacheMissingControlIcons(
        manifest: RemoteControlManifest,
        maximum: Int = 4
    ): Int = withContext(Dispatchers.IO) {
        val cache = iconCache ?: return@withContext 0
        var downloaded = 0
        for (control in manifest.controls.distinctBy { it.iconHash }) {
            val iconPath = control.iconPath ?: continue
            val iconHash = control.iconHash ?: continue
            if (cache.find(iconHash) != null) continue
            // This byte cap equals the upper size bound that validPng enforces.
            val bytes = signedBytes("/v1/remote/controls/icons/$iconPath", 262_144)
            cache.put(iconHash, bytes)
            downloaded += 1
            if (downloaded >= maximum.coerceIn(1, 8)) break
        }
        cache.prune(manifest.controls.mapNotNull(RemoteControl::iconHash).toSet())
        downloaded
    }

    /**
     * Local lookup only; never touches the network.
     */
    fun cachedControlIcon(control: RemoteControl): File? =
        control.iconHash?.let { hash -> iconCache?.find(hash) }

    suspend fun invokeControl(control: RemoteControl, values: JSONObject = JSONObject()): JSONObject = withContext(Dispatchers.IO) {
        // Disabled controls are rejected before any request. The revision is sent so the host can
        // match the invocation to the manifest the phone saw.
        require(control.enabled) { "Control is disabled in the current ${ProductProfile.name} context." }
        signedRequest("POST", "/v1/remote/controls/invoke", JSONObject()
            .put("controlId", control.id)
            .put("revision", control.revision)
            .put("values", values))
    }
    private fun signedRequest(method: String, path: String, body: JSONObject?): JSONObject {
        val settings = store.read()
        // Unpaired settings fail with IllegalStateException, before any network attempt.
        check(settings.paired) { "Pair this phone from the Remote page first." }
        return request(settings.endpoint, method, path, body, settings)
    }
    private fun signedBytes(path: String, maximumBytes: Int): ByteArray {
        val settings = store.read()
        check(settings.paired) { "Pair this phone from the Remote page first." }
        // Only icon paths shaped like token/size/scale/1/NAME.png are allowed. The size must be
        // one of the listed pixel sizes and the scale 1 to 4.
        require(Regex("""/v1/remote/controls/icons/[A-Za-z0-9._-]{6,80}/(?:16|24|32|48|64|96|128)/(?:1|2|3|4)/1/[A-Z][A-Z0-9_]{0,79}\.png""")
            .matches(path)) { "Invalid control icon path." }
        return execute(
            settings.endpoint, "GET", path, ByteArray(0), settings,
            settings.routeAddress, settings.routeAddressV6, maximumBytes, "image/png"
        ).also { require(validPng(it)) { "Invalid control icon response." } }
    }
    /**
     * Null bodies become an empty byte array, which is also what gets hashed for the signature.
     * Responses are capped at 2 MiB. Text that is not a JSON object becomes
     * "invalid_remote_response". When the takeIf check rejects a parsed object, that object's
     * "error" field becomes the exception message.
     */
    internal fun request(endpoint: String, method: String, path: String, body: JSONObject?, settings: ConnectionSettings?, routeAddress: String = settings?.routeAddress.orEmpty(), routeAddressV6: String = settings?.routeAddressV6.orEmpty()): JSONObject {
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        val response = execute(
            endpoint, method, path, bytes, settings, routeAddress, routeAddressV6,
            maximumBytes = 2_097_152, accept = "application/json"
        )
        return try { JSONObject(String(response, Charsets.UTF_8)) } catch (e: Exception) {
            throw IllegalStateException("invalid_remote_response")
        }.takeIf { it.optBoolean("", true) }
            ?: throw IllegalStateException(JSONObject(String(response, Charsets.UTF_8)).optString("error", "remote_request_failed"))
    }
    private fun execute(
        endpoint: String,
        method: String,
        path: String,
        bytes: ByteArray,
        settings: ConnectionSettings?,
        routeAddress: String,
        routeAddressV6: String,
        maximumBytes: Int,
        accept: String
    ): ByteArray {
        val url = endpoint.trimEnd(*charArrayOf()) + path
        val vpnNetwork = store.privateVpnNetwork()
        // With a VPN network and three distinct route candidates this gives six attempts: every
        // candidate pinned to the VPN, then every candidate on the default network. distinct
        // removes duplicate candidates, such as two blank ones.
        val dnsAttempts = listOf(routeAddress, routeAddressV6, "").distinct()
        // VPN-pinned attempts first, then the default network, for every route candidate
        val networkAttempts = buildList<Pair<Network?, String>> {
            if (vpnNetwork != null) dnsAttempts.forEach { add(vpnNetwork to it) }
            dnsAttempts.forEach { add(null to it) }
        }.distinct()
        // Holds the first connection failure. That one is rethrown once the last attempt also
        // fails to connect.
        var lastConnectError: Exception? = null
        networkAttempts.forEachIndexed { index, (network, routeAddress) ->
            Log.i(
                "fAI-Remote",
                "Tailnet attempt ${index + 1}/${networkAttempts.size}: " +
                    "route=${if (routeAddress.isBlank()) "MagicDNS" else "numeric"}" +
                    "" + (network != null)
            )
            // A fresh client is built per attempt because the DNS resolver and socket factory
            // depend on that attempt's route and network. The 300-second read timeout leaves room
            // for slow replies; blank routes get 12 seconds to connect instead of 8.
            val client = OkHttpClient.Builder()
                .connectTimeout(if (routeAddress.isBlank()) 12 else 8, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .dns(TailnetDns(Uri.parse(url).host.orEmpty(), routeAddress, network))
                .apply { network?.let { socketFactory(it.socketFactory) } }
                .build()
            try {
                val request = Request.Builder().url(url).header("Accept", accept)
                // Signature headers are added per attempt, so each retry carries a new timestamp
                // and nonce. Unsigned calls happen only when settings is null, as during pairing.
                if (settings != null) applySignatureHeaders(request, method, path, bytes, settings)
                if (bytes.isNotEmpty()) request.header("Content-Type", "application/json; charset=utf-8")
                val requestBody = bytes.takeIf { it.isNotEmpty() }?.toRequestBody(
                    "application/json; charset=utf-8".toMediaType())
                when (method) {
                    "GET" -> request.get()
                    "POST" -> request.post(requestBody ?: ByteArray(0).toRequestBody(null))
                    else -> request.method(method, requestBody)
                }
                client.newCall(request.build()).execute().use { response ->
                    val raw = readBounded(response, maximumBytes)
                    // A non-2xx status becomes IllegalStateException. That is not a connection
                    // error, so the catch below rethrows it and no further routes are tried.
                    if (response.isSuccessful) return raw
                    val errorMessage = try {
                        JSONObject(String(raw, Charsets.UTF_8)).optString("error", "remote_request_failed")
                    } catch (e: Exception) { "remote_request_failed" }
                    throw IllegalStateException(errorMessage)
                }
            } catch (error: Exception) {
                // Only these connection-level errors move on to the next attempt.
                // SocketTimeoutException also covers read timeouts, so a reply slower than 300
                // seconds also triggers the next attempt.
                if (
                    error !is ConnectException &&
                    error !is SocketTimeoutException &&
                    error !is UnknownHostException &&
                    error !is NoRouteToHostException
                ) throw error
                lastConnectError = lastConnectError ?: error
                if (index == networkAttempts.lastIndex) throw lastConnectError ?: error
            }
        }
        throw lastConnectError ?: IllegalStateException("remote_request_failed")
    }
    private fun readBounded(response: Response, maximumBytes: Int): ByteArray {
        val body = response.body ?: return ByteArray(0)
        // A declared length above the cap is rejected before reading; an unknown length of -1
        // passes. For example, with a cap of 262144 a declared 300000 fails at once.
        require(body.contentLength() !in (maximumBytes + 1).toLong()..Long.MAX_VALUE) {
            "remote_response_oversized"
        }
        body.byteStream().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The running total is checked before each write, so bodies with no declared
                // length are still capped.
                require(output.size() + read <= maximumBytes) { "remote_response_oversized" }
                output.write(buffer, 0, read)
            }
            return output.toByteArray()
        }
    }
    private fun applySignatureHeaders(request: Request.Builder, method: String, path: String, body: ByteArray, settings: ConnectionSettings) {
        // The timestamp is in whole seconds. The nonce comes from 24 fresh random bytes, so
        // replays can be told apart even within the same second.
        val timestamp = (System.currentTimeMillis() / 1_000L).toString()
        val nonce = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "".format(Locale.US, it) }
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(body)
            .joinToString("") { "".format(Locale.US, it) }
        // The signed text covers method, path without host, timestamp, nonce and body hash, joined
        // by newlines. A change to any of these in transit breaks the signature.
        val signing = listOf(method, path, timestamp, nonce, bodyHash).joinToString("\n").toByteArray(Charsets.UTF_8)
        request.header("Authorization", "Bearer ${settings.token}")
        request.header("X-FAI-Remote-Device", settings.deviceId)
        request.header("X-FAI-Remote-Timestamp", timestamp)
        request.header("X-FAI-Remote-Nonce", nonce)
        request.header("X-FAI-Remote-Signature", DeviceIdentity.sign(signing))
    }
    /**
     * A missing role defaults to "assistant", which initializedChat relies on.
     */
    private fun parseEvents(raw: JSONArray): List<RemoteChatEvent> = buildList {
        for (i in 0 until raw.length()) raw.getJSONObject(i).let {
            add(RemoteChatEvent(it.optString("role", "assistant"), it.optString("content"), it.optString("timestamp")))
        }
    }

    private fun parseStrings(raw: JSONArray?): List<String> = buildList {
        // A null array yields an empty list. optString turns non-string entries into strings.
        for (i in 0 until (raw?.length() ?: 0)) add(raw!!.optString(i))
    }
}

// Strict PNG check: chunk layout, CRCs, header limits, and that the image data inflates to exactly the expected scanline size.
fun validPng(bytes: ByteArray): Boolean {
    // Rejects anything outside the 57 to 262144 byte range or without the PNG signature before
    // parsing chunks.
    if (bytes.size < 57 || bytes.size > 262144 || !bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(
            0x89.toByte(),
            0x50,
            0x4e,
            0x47,
            0x0d,
            0x0a,
            0x1a,
            0x0a
        ))) return false
    // These flags track chunk order: IHDR first, PLTE before image data, one unbroken run of IDAT,
    // then IEND.
    var offset = 8; val output = ByteArrayOutputStream(); var ihdr = false; var idat = false; var iend = false; var plte = false; var afterIdat = false
    var width = 0L; var height = 0L; var depth = -1; var colour = -1
    while (offset < bytes.size) {
        // Every chunk needs 12 bytes of framing: a 4-byte length, a 4-byte type and a 4-byte CRC.
        if (bytes.size - offset < 12) return false
        // The declared length must leave room for the data plus the CRC inside the remaining
        // bytes.
        val length = pngUInt(bytes, offset); if (length > 262144L || length > bytes.size - offset - 12) return false
        val count = length.toInt(); val typeStart = offset + 4; val dataStart = offset + 8
        val typeBytes = bytes.copyOfRange(typeStart, dataStart)
        // Chunk type bytes must be ASCII letters.
        if (typeBytes.any { it.toInt() and 0xff !in 65..90 && it.toInt() and 0xff !in 97..122 }) return false
        // The CRC covers the type and data bytes and must equal the stored value.
        val crc = CRC32(); crc.update(bytes, typeStart, count + 4)
        if (crc.value != pngUInt(bytes, dataStart + count)) return false
        val type = String(typeBytes, Charsets.US_ASCII)
        if (!ihdr && type != "IHDR") return false
        when (type) {
            "IHDR" -> {
                // IHDR must appear exactly once, right after the signature, with 13 data bytes.
                if (ihdr || count != 13 || offset != 8) return false
                width = pngUInt(bytes, dataStart); height = pngUInt(bytes, dataStart + 4)
                depth = bytes[dataStart + 8].toInt() and 0xff; colour = bytes[dataStart + 9].toInt() and 0xff
                // These are the colour type and bit depth pairs the PNG standard allows.
                val valid = when (colour) {
                    0 -> depth in setOf(1,2,4,8,16)
                    2, 6 -> depth in setOf(8,16)
                    3 -> depth in setOf(1,2,4,8)
                    4 -> depth in setOf(8,16)
                    else -> false
                }
                // Dimensions are limited to 1..4096. Compression, filter and interlace methods
                // must all be 0, so interlaced images are refused and the single-pass scanline
                // size computed below holds.
                if (width !in 1..4096L || height !in 1..4096L || !valid || bytes[dataStart + 10].toInt() != 0 || bytes[dataStart + 11].toInt() != 0 || bytes[dataStart + 12].toInt() and 255 != 0) return false
                ihdr = true
            }
            "PLTE" -> {
                // PLTE must come before IDAT, hold 1 to 256 three-byte entries, and is refused for
                // greyscale types 0 and 4.
                if (!ihdr || plte || idat || count !in 3..768 || count % 3 != 0 || colour in setOf(0, 4)) return false
                plte = true
            }
            "IDAT" -> {
                // IDAT data is concatenated for inflation. Chunks must be non-empty and
                // contiguous, and their total compressed size may not exceed 262144.
                if (!ihdr || iend || afterIdat || count == 0 || output.size() + count > 262144) return false
                output.write(bytes, dataStart, count); idat = true
            }
            "IEND" -> {
                // IEND must be empty and end exactly at the last byte. Indexed colour requires
                // that a PLTE was seen.
                if (!ihdr || !idat || iend || count != 0 || (colour == 3 && !plte) || offset + 12 != bytes.size) return false
                iend = true
            }
            // Unknown chunks must be ancillary (lowercase first letter); IDAT chunks must be contiguous.
            else -> { if (idat) afterIdat = true; if (type[0].toInt() and 255 in 65..90) return false }
        }
        offset += 12 + count; if (iend) break
    }
    if (!ihdr || !idat || !iend || offset != bytes.size) return false
    // Samples per pixel for each allowed colour type.
    val channels = when (colour) { 0 -> 1; 2 -> 3; 3 -> 1; 4 -> 2; 6 -> 4; else -> return false }
    // Each row holds one filter byte plus the packed samples rounded up to whole bytes. For 16x16
    // RGBA at depth 8, line is 64 and expected is 65 × 16 = 1040.
    val line = (width * channels * depth + 7) / 8; val expected = (line + 1) * height
    // Caps the inflated size at 2 MiB, which also keeps the toInt conversions below in range.
    if (expected !in 1L..2097152L) return false
    val inflater = Inflater(); return try {
        // The buffer is one byte larger than expected, so data beyond the expected size shows up
        // as a mismatch instead of going unnoticed.
        inflater.setInput(output.toByteArray()); val scan = ByteArray(expected.toInt() + 1); var seen = 0
        // If inflation makes no progress while needing more input or a dictionary, the data is
        // truncated or unsupported. If it makes no progress before finishing, it has stalled.
        while (!inflater.finished() && seen < scan.size) { val count = inflater.inflate(scan, seen, scan.size - seen); if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) return false; if (count == 0 && !inflater.finished()) return false; seen += count }
        // The stream must end exactly at the expected size with no compressed bytes left over.
        // Every row's filter byte must be one of the five defined filters, 0 to 4.
        seen == expected.toInt() && inflater.finished() && inflater.remaining == 0 && (0 until height.toInt()).all { scan[it * (line.toInt() + 1)].toInt() and 255 <= 4 }
    } catch (_: DataFormatException) { false } finally { inflater.end() }
}

// Reads a big-endian unsigned 32-bit value.
private fun pngUInt(bytes: ByteArray, offset: Int): Long =
    ((bytes[offset].toLong() and 255) shl 24) or
    ((bytes[offset + 1].toLong() and 255) shl 16) or
    ((bytes[offset + 2].toLong() and 255) shl 8) or
    (bytes[offset + 3].toLong() and 255)

/**
 * Returns null for an absent key or a JSON null, instead of optInt's default of 0.
 */
internal fun JSONObject.optIntOrNull(key: String) =
    if (has(key) && !isNull(key)) optInt(key) else null
/**
 * Returns null for an absent key or a JSON null, instead of optDouble's default of NaN.
 */
internal fun JSONObject.optDoubleOrNull(key: String) =
    if (has(key) && !isNull(key)) optDouble(key) else null
