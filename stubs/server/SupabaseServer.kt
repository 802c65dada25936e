// Stand-in for the Supabase server, for the tests and the start: the Auth, PostgREST
// (`subscriptions`, `rpc/delete_my_account`) and Storage (bucket `files`) calls that supabase-kt
// makes for this app, on the JDK's HTTP server, kept in memory.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SupabaseServer(private val port: Int, private val apiKey: String, private val googleClientId: String) {

    class User(val id: String, val email: String?, val metadata: JsonObject)
    class Session(val accessToken: String, val refreshToken: String, val userId: String)
    class StoredObject(val id: String, val bytes: ByteArray, val contentType: String, val created: Instant, val updated: Instant)
    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

    /** Users by id. */
    val users = ConcurrentHashMap<String, User>()
    private val sessions = CopyOnWriteArrayList<Session>()
    /** Storage objects by key (`<uid>/<path>`), in key order. */
    val objects = ConcurrentSkipListMap<String, StoredObject>()
    /** Rows of the `subscriptions` table, each with its owner in `user_id`. */
    val subscriptions = CopyOnWriteArrayList<JsonObject>()
    /** Live signed-URL tokens: the key each one serves and until when. */
    val signedUrls = ConcurrentHashMap<String, Pair<String, Instant>>()
    private var server: HttpServer? = null

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** A Google identity's user id (one user per identity, as Supabase links them). */
    fun idOf(subject: String): String = UUID.nameUUIDFromBytes("google:$subject".toByteArray()).toString()

    fun put(key: String, bytes: ByteArray, contentType: String) {
        val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        objects[key] = StoredObject(objects[key]?.id ?: UUID.randomUUID().toString(), bytes, contentType, objects[key]?.created ?: now, now)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex, ex.requestURI.rawPath, query(ex.requestURI.rawQuery), ex.requestBody.readBytes())
        } catch (e: Exception) {
            Reply(500, json(buildJsonObject { put("message", e.toString()) }))
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        if (reply.status == 204) {
            ex.sendResponseHeaders(204, -1)
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
            ex.responseBody.write(reply.body)
        }
        ex.close()
    }

    private fun route(ex: HttpExchange, path: String, query: Map<String, String>, body: ByteArray): Reply {
        val method = ex.requestMethod
        // Signed URLs carry their own token and are fetched by other apps without the key.
        if (method == "GET" && path.startsWith("/storage/v1/object/sign/files/")) return download(path.removePrefix("/storage/v1/object/sign/files/"), query["token"])
        if (ex.requestHeaders.getFirst("apikey") != apiKey) return Reply(401, json(buildJsonObject { put("message", "Invalid API key") }))
        if (path == "/auth/v1/token") return token(query["grant_type"], Json.parseToJsonElement(body.decodeToString()).jsonObject)
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        // Unlike Supabase, which accepts any access token whose signature and `exp` check out, a
        // bearer token counts here only while its session is in `sessions`. Logout, refresh and
        // account deletion drop it at once, and `exp` is never read.
        val session = sessions.firstOrNull { it.accessToken == bearer }
        val user = session?.let { users[it.userId] }
            ?: return Reply(401, json(buildJsonObject { put("code", "PGRST301"); put("message", "JWT expired or not a live session") }))
        val bodyJson = if (body.isEmpty() || path.startsWith("/storage/v1/object/files/")) JsonNull else Json.parseToJsonElement(body.decodeToString())
        return when {
            path == "/auth/v1/logout" -> { sessions.remove(session); Reply(204) }
            path == "/rest/v1/rpc/delete_my_account" -> deleteUser(user)
            path == "/rest/v1/subscriptions" && method == "GET" -> select(user, query)
            path == "/rest/v1/subscriptions" && method == "POST" -> insert(user, bodyJson)
            path.startsWith("/rest/v1/") -> Reply(404, json(buildJsonObject { put("code", "42P01"); put("message", "relation does not exist") }))
            path == "/storage/v1/object/list/files" -> list(user, bodyJson.jsonObject)
            path == "/storage/v1/object/files" && method == "DELETE" -> delete(user, bodyJson.jsonObject)
            path.startsWith("/storage/v1/object/sign/files/") -> sign(user, path.removePrefix("/storage/v1/object/sign/files/"), bodyJson.jsonObject)
            path.startsWith("/storage/v1/object/files/") && method in setOf("POST", "PUT") ->
                upload(user, path.removePrefix("/storage/v1/object/files/"), body, ex.requestHeaders.getFirst("Content-Type"))
            else -> storageError(400, "Bucket not found")
        }
    }

    // ---- Auth -----------------------------------------------------------------------------

    private fun token(grant: String?, body: JsonObject): Reply {
        val user = when (grant) {
            "id_token" -> {
                // The id_token's payload is decoded without checking its signature, issuer or
                // expiry, unlike Supabase Auth, which verifies the token against Google's keys.
                // Here only the audience, the hashed nonce and `sub` are checked.
                val claims = runCatching { claims(body.string("id_token")!!) }.getOrNull() ?: return authError("bad_jwt", "Invalid id_token")
                if (claims.string("aud") != googleClientId) return authError("bad_jwt", "Unacceptable audience in id_token")
                if (claims.string("nonce") != body.string("nonce")?.let(::sha256)) return authError("bad_jwt", "Nonces mismatch")
                val subject = claims.string("sub") ?: return authError("bad_jwt", "Missing sub claim")
                val id = idOf(subject)
                users.getOrPut(id) {
                    User(id, claims.string("email"), buildJsonObject {
                        listOf("name", "picture", "email").forEach { key -> claims.string(key)?.let { put(key, it) } }
                        claims.string("name")?.let { put("full_name", it) }
                        claims.string("picture")?.let { put("avatar_url", it) }
                    })
                }
            }
            "refresh_token" -> {
                val old = sessions.firstOrNull { it.refreshToken == body.string("refresh_token") }
                    ?: return authError("refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                sessions.remove(old)
                users[old.userId] ?: return authError("user_not_found", "User not found")
            }
            else -> return authError("unsupported_grant_type", "Unsupported grant type")
        }
        val session = Session(jwt(user), UUID.randomUUID().toString(), user.id)
        sessions += session
        return Reply(200, json(buildJsonObject {
            put("access_token", session.accessToken)
            put("token_type", "bearer")
            put("expires_in", 3600)
            put("refresh_token", session.refreshToken)
            put("user", userJson(user))
        }))
    }

    private fun jwt(user: User): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString(json(buildJsonObject {
            put("sub", user.id)
            put("email", user.email)
            put("is_anonymous", false)
            put("aud", "authenticated")
            put("exp", Instant.now().plusSeconds(3600).epochSecond)
            put("jti", UUID.randomUUID().toString())
        }))
        // Tokens are signed with HMAC-SHA256 keyed by the API key, not by the project's JWT
        // signing key as Supabase does.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(apiKey.toByteArray(), "HmacSHA256")) }
        return "$header.$payload.${encoder.encodeToString(mac.doFinal("$header.$payload".toByteArray()))}"
    }

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id)
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", user.email)
        put("user_metadata", user.metadata)
    }

    private fun claims(token: String) = Json.parseToJsonElement(Base64.getUrlDecoder().decode(token.split('.')[1]).decodeToString()).jsonObject

    private fun authError(code: String, message: String) =
        Reply(400, json(buildJsonObject { put("error_code", code); put("msg", message) }))

    // ---- PostgREST ------------------------------------------------------------------------

    private fun select(user: User, query: Map<String, String>): Reply {
        var rows = subscriptions.filter { it.string("user_id") == user.id }
        // Only the eq, neq, gt, gte, lt and lte filters are understood, and select, limit and
        // offset are ignored. PostgREST supports more operators, returns only the selected columns
        // and pages by limit and offset.
        for ((column, condition) in query - setOf("select", "order", "limit", "offset")) {
            val op = condition.substringBefore('.')
            val value = condition.substringAfter('.')
            rows = rows.filter { row ->
                val c = compare(row[column], value)
                when (op) {
                    "eq" -> c == 0
                    "neq" -> c != 0
                    "gt" -> c != null && c > 0
                    "gte" -> c != null && c >= 0
                    "lt" -> c != null && c < 0
                    "lte" -> c != null && c <= 0
                    else -> return Reply(400, json(buildJsonObject { put("code", "PGRST100"); put("message", "unknown operator $op") }))
                }
            }
        }
        // Only the first column of `order` is used, and any `desc` in it reverses the whole sort.
        // PostgREST accepts several comma-separated columns, each with its own direction and null
        // placement.
        query["order"]?.split('.')?.let { order ->
            val comparator = Comparator<JsonObject> { a, b -> compare(a[order[0]], b.string(order[0]) ?: "") ?: 0 }
            rows = rows.sortedWith(if ("desc" in order) comparator.reversed() else comparator)
        }
        return Reply(200, json(JsonArray(rows)))
    }

    private fun insert(user: User, body: JsonElement): Reply {
        val rows = if (body is JsonArray) body.map { it.jsonObject } else listOf(body.jsonObject)
        for (row in rows) {
            val ref = row.string("txn_ref")
            if (subscriptions.any { it.string("txn_ref") == ref }) {
                return Reply(409, json(buildJsonObject {
                    put("code", "23505")
                    put("message", "duplicate key value violates unique constraint \"subscriptions_txn_ref_key\"")
                    put("details", "Key (txn_ref)=($ref) already exists.")
                    put("hint", JsonNull)
                }))
            }
            subscriptions += JsonObject(row + mapOf(
                "user_id" to JsonPrimitive(user.id),
                "expires_at" to JsonPrimitive(Instant.parse(row.string("expires_at")).toString()),
            ))
        }
        // The reply is always 201 with an empty body, even when the request's Prefer header asks
        // for the rows back, which PostgREST would then return.
        return Reply(201)
    }

    /** Removes the user and their sessions; payment records stay, without the link to the user. */
    private fun deleteUser(user: User): Reply {
        users.remove(user.id)
        sessions.removeIf { it.userId == user.id }
        subscriptions.replaceAll { if (it.string("user_id") == user.id) JsonObject(it + ("user_id" to JsonNull)) else it }
        return Reply(204)
    }

    // ---- Storage --------------------------------------------------------------------------

    private fun list(user: User, body: JsonObject): Reply {
        val prefix = body.string("prefix").orEmpty().trim('/')
        if (!owns(user, prefix)) return storageError(403, "Unauthorized")
        val children = sortedMapOf<String, StoredObject?>()
        objects.tailMap("$prefix/").entries.takeWhile { it.key.startsWith("$prefix/") }.forEach { (key, obj) ->
            val rest = key.removePrefix("$prefix/")
            if ('/' in rest) children[rest.substringBefore('/')] = null else children[rest] = obj
        }
        // Only `prefix` and `limit` are read. Offset, search and sortBy are ignored, and entries
        // always come in key order, whereas Supabase Storage honours them.
        val limit = body["limit"]?.jsonPrimitive?.int ?: 100
        return Reply(200, json(buildJsonArray {
            children.entries.take(limit).forEach { (name, obj) ->
                add(buildJsonObject {
                    put("name", name)
                    put("id", obj?.id)
                    put("updated_at", obj?.updated?.toString())
                    put("created_at", obj?.created?.toString())
                    put("last_accessed_at", obj?.updated?.toString())
                    put("metadata", obj?.let { buildJsonObject { put("size", it.bytes.size); put("mimetype", it.contentType) } } ?: JsonNull)
                })
            }
        }))
    }

    private fun upload(user: User, rawKey: String, bytes: ByteArray, contentType: String?): Reply {
        val key = decode(rawKey)
        if (!owns(user, key)) return storageError(403, "Unauthorized")
        put(key, bytes, contentType ?: "application/octet-stream")
        return Reply(200, json(buildJsonObject { put("Id", objects.getValue(key).id); put("Key", "files/$key") }))
    }

    private fun sign(user: User, rawKey: String, body: JsonObject): Reply {
        val key = decode(rawKey)
        if (!owns(user, key)) return storageError(403, "Unauthorized")
        if (key !in objects) return storageError(404, "Object not found")
        val token = UUID.randomUUID().toString()
        signedUrls[token] = key to Instant.now().plusSeconds(body["expiresIn"]!!.jsonPrimitive.content.toLong())
        return Reply(200, json(buildJsonObject { put("signedURL", "/object/sign/files/${URI(null, null, key, null).rawPath}?token=$token") }))
    }

    private fun download(rawKey: String, token: String?): Reply {
        val (key, expiry) = signedUrls[token] ?: return storageError(400, "Invalid signature")
        if (key != decode(rawKey) || Instant.now() > expiry) return storageError(400, "Invalid signature")
        val obj = objects[key] ?: return storageError(404, "Object not found")
        return Reply(200, obj.bytes, obj.contentType)
    }

    private fun delete(user: User, body: JsonObject): Reply {
        val keys = body["prefixes"]!!.jsonArray.map { it.jsonPrimitive.content }
        if (keys.any { !owns(user, it) }) return storageError(403, "Unauthorized")
        val deleted = keys.filter { objects.remove(it) != null }
        return Reply(200, json(buildJsonArray { deleted.forEach { add(buildJsonObject { put("name", it) }) } }))
    }

    /** A user reaches only the keys in their own folder, as the bucket's policy allows. */
    private fun owns(user: User, key: String) = key == user.id || key.startsWith("${user.id}/")

    private fun storageError(code: Int, message: String) =
        Reply(400, json(buildJsonObject { put("statusCode", code); put("error", message); put("message", message) }))

    // ---- Helpers --------------------------------------------------------------------------

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    /** Compares a column with a filter value: as instants when both are times, else as numbers or text. */
    private fun compare(a: JsonElement?, b: String): Int? {
        val x = (a as? JsonPrimitive)?.contentOrNull ?: return null
        runCatching { return Instant.parse(x).compareTo(Instant.parse(b)) }
        val nx = x.toDoubleOrNull()
        val nb = b.toDoubleOrNull()
        return if (nx != null && nb != null) nx.compareTo(nb) else x.compareTo(b)
    }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun json(element: JsonElement) = element.toString().toByteArray()
}
