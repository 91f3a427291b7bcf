// Stand-in for the app's backend API server (LabuApi), which can't be had here: an in-process HTTP
// server on the loopback address and a free port, with real accounts, tokens, devices and plans held
// in memory. The servers come from stubs/servers.json; each node gets a WireGuard key at start.
// Every refusal is an error status with {"error": "..."}.
package stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

object Backend {
    private class Account(val email: String, val password: String) {
        val referralCode = UUID.randomUUID().toString().take(8).uppercase()
        var plan = "FREE"
        var premiumUntil: String? = null
        var displayName: String? = null
        var country: String? = null
        val devices = mutableListOf<Device>()
        val limit get() = if (plan == "PREMIUM") 5 else 1
    }

    private class Device(
        val id: Int, val name: String, val platform: String, val wgPublicKey: String, val createdAt: String,
    ) {
        val tunnelIp = "10.66.${id / 250}.${id % 250 + 2}"
        fun view() = mapOf(
            "id" to id, "name" to name, "platform" to platform, "tunnelIp" to tunnelIp, "createdAt" to createdAt,
        )
    }

    private class Failure(val status: Int, message: String) : Exception(message)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private var devicesMade = 0

    @Suppress("UNCHECKED_CAST")
    private val nodes = (json.fromJson(File("stubs/servers.json").readText()) as List<Map<String, Any>>).map {
        it + ("id" to (it["id"] as Double).toInt()) + ("load" to (it["load"] as Double).toInt()) +
            ("publicKey" to Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes)))
    }

    /** The base address of the running replacement; the first call starts it. */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/", ::handle)
        server.start()
        "http://${server.address.address.hostAddress}:${server.address.port}/"
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val text = it.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) emptyMap<String, Any?>() else json.fromJson(text) as Map<*, *>
        val (status, answer) = try {
            200 to route(it.requestMethod, it.requestURI.path.removePrefix("/api/"), body, it)
        } catch (f: Failure) {
            f.status to mapOf("error" to f.message)
        }
        val bytes = answer?.let(json::toJson)?.toByteArray()
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(if (bytes == null) 204 else status, bytes?.size?.toLong() ?: -1)
        bytes?.let(it.responseBody::write)
    }

    private fun route(method: String, path: String, body: Map<*, *>, exchange: HttpExchange): Any? {
        if (method == "POST" && path == "auth/register") return register(body)
        if (method == "POST" && path == "auth/login") return login(body)
        val account = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)
            ?: throw Failure(401, "Please log in again")
        val id = path.substringAfter('/').toIntOrNull()
        return when {
            method == "GET" && path == "auth/me" -> me(account)
            method == "PATCH" && path == "auth/me" -> {
                (body["displayName"] as String?)?.let { account.displayName = it }
                (body["country"] as String?)?.let { account.country = it }
                null
            }
            method == "GET" && path == "servers" -> nodes.map { it - "host" - "publicKey" }
            method == "GET" && path == "devices" -> account.devices.map(Device::view)
            method == "POST" && path == "devices" -> registerDevice(account, body).view()
            method == "DELETE" && path.startsWith("devices/") && id != null -> {
                if (!account.devices.removeIf { it.id == id }) throw Failure(404, "Device not found")
                null
            }
            method == "POST" && path.startsWith("connect/") && id != null -> connect(account, id, body)
            method == "POST" && path == "billing/verify" -> verify(account, body)
            else -> throw Failure(404, "Not found")
        }
    }

    private fun register(body: Map<*, *>): Any {
        val email = (body["email"] as String? ?: "").trim().lowercase()
        val password = body["password"] as String? ?: ""
        if ('@' !in email || password.length < 8) {
            throw Failure(400, "Enter a valid email and a password of at least 8 characters")
        }
        if (email in accounts) throw Failure(409, "An account with this email already exists")
        return signIn(Account(email, password).also { accounts[email] = it })
    }

    private fun login(body: Map<*, *>): Any {
        val account = accounts[(body["email"] as String? ?: "").trim().lowercase()]
        if (account == null || account.password != body["password"]) throw Failure(401, "Wrong email or password")
        return signIn(account)
    }

    private fun signIn(account: Account) = mapOf("token" to UUID.randomUUID().toString().also { tokens[it] = account })

    private fun me(account: Account) = mapOf(
        "email" to account.email, "role" to "user", "plan" to account.plan, "premiumUntil" to account.premiumUntil,
        "referralCode" to account.referralCode, "displayName" to account.displayName, "country" to account.country,
        "devices" to mapOf("used" to account.devices.size, "limit" to account.limit),
    )

    private fun registerDevice(account: Account, body: Map<*, *>): Device {
        val key = body["wgPublicKey"] as String
        account.devices.find { it.wgPublicKey == key }?.let { return it }
        if (account.devices.size >= account.limit) {
            val plan = if (account.plan == "PREMIUM") "Premium" else "Free"
            throw Failure(403, "Device limit reached: your $plan plan allows ${account.limit}. Remove a device to add this one.")
        }
        val device = Device(++devicesMade, body["name"] as String, body["platform"] as String, key, Instant.now().toString())
        return device.also(account.devices::add)
    }

    private fun connect(account: Account, nodeId: Int, body: Map<*, *>): Any {
        val device = account.devices.find { it.wgPublicKey == body["wgPublicKey"] }
            ?: throw Failure(403, "This device is not registered")
        val node = nodes.find { it["id"] == nodeId } ?: throw Failure(404, "Server not found")
        if (node["online"] != true) throw Failure(409, "${node["name"]} is offline right now")
        return mapOf(
            "interface" to mapOf("address" to "${device.tunnelIp}/32", "dns" to "10.66.0.1"),
            "peer" to mapOf(
                "publicKey" to node["publicKey"], "endpoint" to "${node["host"]}:51820",
                "allowedIps" to "0.0.0.0/0, ::/0", "persistentKeepalive" to 25,
            ),
        )
    }

    private fun verify(account: Account, body: Map<*, *>): Any {
        if (!PlayBilling.isPaid(body["purchaseToken"] as String, body["productId"] as String)) {
            throw Failure(402, "This purchase could not be verified")
        }
        val days = if (body["basePlanId"] == "yearly") 365L else 31L
        account.plan = "PREMIUM"
        account.premiumUntil = Instant.now().plus(days, ChronoUnit.DAYS).toString()
        return mapOf("ok" to true, "premium" to true, "premiumUntil" to account.premiumUntil)
    }
}
