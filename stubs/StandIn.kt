// Stand-in for the site's API (GraphQL, REST, OAuth sign-in) for tests and local runs: made-up data from stand-in.json.
package org.cyvolor.shikiapp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import graphql.ExecutionInput
import graphql.GraphQL
import graphql.GraphQLContext
import graphql.schema.Coercing
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import graphql.schema.GraphQLScalarType
import graphql.schema.GraphQLTypeUtil
import graphql.schema.idl.FieldWiringEnvironment
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import graphql.schema.idl.WiringFactory
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import org.cyvolor.shikiapp.shared.models.data.BasicContent
import org.cyvolor.shikiapp.shared.models.data.CharacterDetails
import org.cyvolor.shikiapp.shared.models.data.ClubDetails
import org.cyvolor.shikiapp.shared.models.data.Comment
import org.cyvolor.shikiapp.shared.models.data.CommentRequest
import org.cyvolor.shikiapp.shared.models.data.Dialog
import org.cyvolor.shikiapp.shared.models.data.Franchise
import org.cyvolor.shikiapp.shared.models.data.FranchiseLink
import org.cyvolor.shikiapp.shared.models.data.FranchiseNode
import org.cyvolor.shikiapp.shared.models.data.History
import org.cyvolor.shikiapp.shared.models.data.Image
import org.cyvolor.shikiapp.shared.models.data.Message
import org.cyvolor.shikiapp.shared.models.data.PersonDetails
import org.cyvolor.shikiapp.shared.models.data.Rate
import org.cyvolor.shikiapp.shared.models.data.RateRequest
import org.cyvolor.shikiapp.shared.models.data.TitleDetails
import org.cyvolor.shikiapp.shared.models.data.Token
import org.cyvolor.shikiapp.shared.models.data.UserBasic
import org.cyvolor.shikiapp.shared.models.data.Work
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.ANIMES
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.API_PATH
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.AUTHORIZE_PATH
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.CHARACTERS
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.CLUBS
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.COMMENTS
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.DIALOGS
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.FAVORITES
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.GRAPHQL_PATH
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.MANGAS
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.MESSAGES
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.PEOPLE
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.TOKEN_PATH
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.USERS
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.USER_RATES
import org.cyvolor.shikiapp.shared.network.client.ApiRoutes.WHOAMI

typealias Row = MutableMap<String, Any?>

private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGOYAAAAkgCREiL7ewAAAABJRU5ErkJggg==")

private class Fail(val code: Int) : Exception()

private inline fun <reified T> T.j() = json.encodeToJsonElement(this)

private fun plain(e: JsonElement): Any? = when (e) {
    is JsonObject -> e.mapValuesTo(LinkedHashMap<String, Any?>()) { plain(it.value) }
    is JsonArray -> e.mapTo(ArrayList(), ::plain)
    JsonNull -> null
    is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.double
}

private fun tree(v: Any?): JsonElement = when (v) {
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to tree(it.value) })
    is List<*> -> JsonArray(v.map(::tree))
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    null -> JsonNull
    else -> JsonPrimitive(v.toString())
}

private fun form(s: String?) = s.orEmpty().split('&').filter { '=' in it }
    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

private fun Map<String, Any?>.s(key: String) = this[key] as String?
private fun Map<String, Any?>.l(key: String) = (this[key] as Number).toLong()
private fun Map<String, Any?>.i(key: String) = (this[key] as Number?)?.toInt() ?: 0

private fun <T> List<T>.page(q: Map<String, String>): List<T> {
    val limit = q["limit"]?.toInt() ?: 20
    return drop(((q["page"]?.toInt() ?: 1) - 1) * limit).take(limit)
}

private fun now() = OffsetDateTime.now().withNano(0).toString()

object StandIn {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var graphql: GraphQL
    private lateinit var db: Map<String, MutableList<Row>>
    private lateinit var favourites: MutableSet<String>
    private lateinit var comments: MutableList<Comment>
    private lateinit var rates: MutableList<Rate>
    private lateinit var messages: MutableList<Message>
    private val codes = mutableSetOf<String>()
    private val tokens = mutableMapOf<String, Long>()
    private val refreshTokens = mutableMapOf<String, Long>()
    private var nextId = 1000L
    private val tables = mapOf("Anime" to ANIMES, "Manga" to MANGAS, "Character" to CHARACTERS, "Person" to PEOPLE)

    /** Loads stubs/stand-in.json afresh, serves on 127.0.0.1 and returns the base URL. */
    fun start(port: Int = 0): String {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        base = "http://${server.address.address.hostAddress}:${server.address.port}"
        val root = json.parseToJsonElement(File("stubs/stand-in.json").readText().replace(Regex("\"/(?!/)"), "\"$base/")).jsonObject
        @Suppress("UNCHECKED_CAST")
        db = listOf(ANIMES, MANGAS, CHARACTERS, PEOPLE, CLUBS, USERS).associateWith { plain(root.getValue(it)) as MutableList<Row> }
        favourites = json.decodeFromJsonElement(root.getValue("favourites"))
        comments = json.decodeFromJsonElement(root.getValue("comments"))
        rates = json.decodeFromJsonElement(root.getValue("rates"))
        messages = json.decodeFromJsonElement(root.getValue("messages"))
        val scalar = { name: String ->
            GraphQLScalarType.newScalar().name(name).coercing(object : Coercing<Any, Any> {
                override fun serialize(result: Any, context: GraphQLContext, locale: Locale) = result
            }).build()
        }
        val wiring = RuntimeWiring.newRuntimeWiring().scalar(scalar("Date")).scalar(scalar("DateTime"))
            .wiringFactory(object : WiringFactory {
                override fun getDefaultDataFetcher(environment: FieldWiringEnvironment) = DataFetcher(::fetch)
            }).build()
        val schema = SchemaParser().parse(File("src/main/graphql/shikiapp/schema.graphqls"))
        graphql = GraphQL.newGraphQL(SchemaGenerator().makeExecutableSchema(schema, wiring)).build()
        server.createContext("/") { x ->
            try {
                handle(x)
            } catch (e: Exception) {
                if (e !is Fail) e.printStackTrace()
                if (e is Fail && e.code == 401) x.responseHeaders.add("WWW-Authenticate", "Bearer")
                send(x, (e as? Fail)?.code ?: 500, "{}".toByteArray())
            } finally {
                x.close()
            }
        }
        server.start()
        return base
    }

    fun stop() = server.stop(0)

    private fun send(x: HttpExchange, code: Int, body: ByteArray, type: String = "application/json") {
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        x.responseBody.write(body)
    }

    private fun row(table: String, id: Any?) = db.getValue(table).find { it["id"] == id }

    private fun item(table: String, id: Any?) = row(table, id) ?: throw Fail(404)

    private fun refs(table: String, ids: Any?) = (ids as List<*>?).orEmpty().mapNotNull { row(table, it) }

    private fun table(type: String) = if (type == "Anime") ANIMES else MANGAS

    private fun fav(me: Long?, type: String, id: Long) = "$me/$type/$id" in favourites

    private fun user(id: Long) = item(USERS, id).let { UserBasic(id, it.s("nickname")!!, it.s("avatar")!!) }

    private fun basic(m: Map<String, Any?>) = BasicContent(
        m.l("id"), (m["name"] ?: m["nickname"]).toString(), m.s("russian"), Image((m["image"] ?: m["avatar"]).toString()),
        m.s("kind"), (m["score"] as Number?)?.toDouble(), m.s("status"), m.s("airedOn"),
        m.i("episodes"), m.i("episodesAired"), m.i("chapters"), m.i("volumes")
    )

    private fun fetch(e: DataFetchingEnvironment): Any? {
        val src = e.getSource<Map<String, Any?>>()
        val parent = GraphQLTypeUtil.simplePrint(e.parentType)
        val v = if (parent == "Query") e.getArgument<String>("id")!!.toLong() else src!![e.field.name]
        return when (val type = GraphQLTypeUtil.unwrapAll(e.fieldType).name) {
            in tables -> if (v is List<*>) refs(tables.getValue(type), v) else row(tables.getValue(type), v)
            "Poster" -> src!!["image"]?.let { mapOf("originalUrl" to it, "mainUrl" to it) }
            "IncompleteDate" -> v?.let { mapOf("date" to it) }
            "Genre" -> (v as List<*>?)?.map { mapOf("russian" to it) }
            "Screenshot" -> (v as List<*>).map { mapOf("originalUrl" to it) }
            "UserRate" -> rates.find { it.userId == e.graphQlContext.get<Long>("user") && it.targetId == src!!["id"] && it.targetType == parent }
                ?.let { plain(it.j()) }
            else -> if (e.field.name == "url" && parent in tables) "$base/${tables[parent]}/${src!!["id"]}" else v
        }
    }

    private fun franchise(type: String, id: Long): Franchise {
        val group = db.getValue(type).filter { it["franchise"] == item(type, id)["franchise"] }
        val key = if (type == ANIMES) "anime" else "manga"
        val links = group.flatMap { n ->
            @Suppress("UNCHECKED_CAST")
            (n["related"] as List<Map<String, Any?>>?).orEmpty().filter { r -> group.any { it["id"] == r[key] } }
                .map { FranchiseLink(n.l("id"), it.l(key), it.s("relation")) }
        }
        val nodes = group.map {
            FranchiseNode(it.l("id"), it.s("russian") ?: it.s("name"), it.s("image"), "$base/$type/${it["id"]}", it.s("airedOn")?.take(4)?.toInt(), it.s("kind"))
        }
        return Franchise(links, nodes, id)
    }

    private fun works(roles: String, key: String, id: Long) = listOf(ANIMES, MANGAS).flatMap { type ->
        db.getValue(type).mapNotNull { m ->
            @Suppress("UNCHECKED_CAST")
            (m[roles] as List<Map<String, Any?>>?)?.find { it[key] == id }?.let {
                val role = (it["rolesRu"] as List<*>).joinToString()
                if (type == ANIMES) Work(role, anime = basic(m)) else Work(role, manga = basic(m))
            }
        }
    }

    private fun ownRate(id: Long, me: Long) = (rates.find { it.id == id } ?: throw Fail(404)).also { if (it.userId != me) throw Fail(403) }

    private fun saveRate(r: Rate) = r.also { rates[rates.indexOfFirst { it.id == r.id }] = r }

    private fun editRate(r: Rate, q: RateRequest) = r.copy(
        status = q.status ?: r.status, score = q.score ?: r.score, episodes = q.episodes ?: r.episodes, chapters = q.chapters ?: r.chapters,
        volumes = q.volumes ?: r.volumes, rewatches = q.rewatches ?: r.rewatches, text = q.text ?: r.text, updatedAt = now()
    )

    private fun ownComment(id: Long, me: Long) = (comments.find { it.id == id } ?: throw Fail(404)).also { if (it.user.id != me) throw Fail(403) }

    @Suppress("UNCHECKED_CAST")
    private fun members(id: Long) = item(CLUBS, id)["members"] as MutableList<Any?>

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        val q = form(x.requestURI.rawQuery)
        val body = x.requestBody.readBytes().decodeToString()
        val me = tokens[x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        fun auth() = me ?: throw Fail(401)
        when {
            path.startsWith("/images/") -> return send(x, 200, png, "image/png")
            // In this stub any request here gets a fresh code and an immediate 302 to whatever
            // redirect_uri was given. There is no sign-in, consent or check of client_id. An OAuth
            // 2.0 authorization server authenticates the user before it issues a code.
            path == AUTHORIZE_PATH -> {
                val code = UUID.randomUUID().toString().also { codes += it }
                x.responseHeaders.add("Location", "${q["redirect_uri"]}?code=$code")
                return x.sendResponseHeaders(302, -1)
            }
        }
        val seg = path.removePrefix(API_PATH).split('/')
        val id = seg.firstNotNullOfOrNull { it.toLongOrNull() } ?: 0
        val key = x.requestMethod + " " + seg.joinToString("/") { if (it.toLongOrNull() != null) "#" else it }
        val out: JsonElement? = when (key) {
            "POST $TOKEN_PATH" -> {
                // Only grant_type and the code or refresh token are checked here, and client_id
                // and client_secret are ignored. An OAuth 2.0 token endpoint authenticates a
                // confidential client before it issues tokens.
                val f = form(body)
                val user = when (f["grant_type"]) {
                    "authorization_code" -> if (codes.remove(f["code"])) db.getValue(USERS).first().l("id") else null
                    "refresh_token" -> refreshTokens.remove(f["refresh_token"])
                    else -> null
                } ?: throw Fail(400)
                Token(UUID.randomUUID().toString(), UUID.randomUUID().toString())
                    .also { tokens[it.accessToken] = user; refreshTokens[it.refreshToken] = user }.j()
            }
            "POST ${GRAPHQL_PATH.removePrefix(API_PATH)}" -> {
                @Suppress("UNCHECKED_CAST")
                val r = plain(json.parseToJsonElement(body)) as Map<String, Any?>
                @Suppress("UNCHECKED_CAST")
                val input = ExecutionInput.newExecutionInput(r.s("query")!!).operationName(r.s("operationName"))
                    .variables(r["variables"] as Map<String, Any?>? ?: emptyMap()).graphQLContext(mapOf("user" to (me ?: 0L))).build()
                tree(graphql.execute(input).toSpecification())
            }
            "GET $ANIMES/#", "GET $MANGAS/#" ->
                TitleDetails(id, item(seg[0], id)["topic"] as Long?, fav(me, if (seg[0] == ANIMES) "Anime" else "Manga", id)).j()
            "GET $ANIMES/#/similar", "GET $MANGAS/#/similar" -> refs(seg[0], item(seg[0], id)["similar"]).map(::basic).j()
            "GET $ANIMES/#/franchise", "GET $MANGAS/#/franchise" -> franchise(seg[0], id).j()
            "GET $CHARACTERS/#" -> item(CHARACTERS, id).let { m ->
                CharacterDetails(
                    id, m.s("name")!!, m.s("russian"), m.s("japanese"), m.s("altname"), Image(m.s("image")!!), "$base/$CHARACTERS/$id",
                    m.s("description_html"), fav(me, "Character", id), m["topic"] as Long?, refs(PEOPLE, m["seyu"]).map(::basic),
                    works("characterRoles", "character", id)
                )
            }.j()
            "GET $PEOPLE/#" -> item(PEOPLE, id).let { m ->
                val works = works("personRoles", "person", id)
                PersonDetails(
                    id, m.s("name")!!, m.s("russian"), m.s("japanese"), Image(m.s("image")!!), "$base/$PEOPLE/$id", m.s("website"),
                    m.s("job_title")!!, m.s("kind")!!, m.s("birth_on"), m.s("deceased_on"), fav(me, "Person", id), m["topic"] as Long?,
                    works.groupBy { it.role }.map { listOf(it.key, it.value.size.toString()) }, works,
                    db.getValue(CHARACTERS).filter { id in it["seyu"] as List<*> }.map(::basic)
                )
            }.j()
            "GET $CLUBS/#" -> item(CLUBS, id).let {
                ClubDetails(id, it.s("name")!!, Image(it.s("image")!!), it.s("description_html"), it["topic"] as Long?, me in members(id))
            }.j()
            "POST $CLUBS/#/join" -> null.also { auth().let { u -> if (u !in members(id)) members(id) += u } }
            "POST $CLUBS/#/leave" -> null.also { members(id).remove(auth()) }
            "GET $WHOAMI" -> user(auth()).j()
            "GET $USERS/#" -> user(id).j()
            "GET $USERS/#/clubs" -> db.getValue(CLUBS).filter { id in it["members"] as List<*> }.map(::basic).j()
            "GET $USERS/#/history" -> rates.filter { it.userId == id }.sortedByDescending { it.updatedAt }
                .map { History(it.id, it.text ?: it.status, it.updatedAt, basic(item(table(it.targetType), it.targetId))) }.page(q).j()
            "GET $USERS/#/rates" -> {
                if (item(USERS, id)["private"] == true && id != me) throw Fail(403)
                rates.filter { it.userId == id && it.targetType == q["type"] }
                    .map { it.copy(target = basic(item(table(it.targetType), it.targetId))) }.j()
            }
            "GET $USER_RATES/#" -> (rates.find { it.id == id } ?: throw Fail(404)).j()
            "POST $USER_RATES" -> json.decodeFromString<RateRequest>(body).let {
                editRate(Rate(++nextId, auth(), it.targetId!!, it.targetType!!, "planned", createdAt = now(), updatedAt = now()), it)
            }.also { rates += it }.j()
            "PATCH $USER_RATES/#" -> saveRate(editRate(ownRate(id, auth()), json.decodeFromString(body))).j()
            "POST $USER_RATES/#/increment" -> ownRate(id, auth()).let {
                saveRate(if (it.targetType == "Anime") it.copy(episodes = it.episodes + 1) else it.copy(chapters = it.chapters + 1))
            }.j()
            "DELETE $USER_RATES/#" -> null.also { rates.remove(ownRate(id, auth())) }
            "GET $COMMENTS" -> comments.filter { it.commentableType == q["commentable_type"] && it.commentableId == q["commentable_id"]?.toLong() }
                .sortedByDescending { it.id }.page(q).j()
            "POST $COMMENTS" -> json.decodeFromString<CommentRequest>(body).let {
                Comment(++nextId, user(auth()), it.body, now(), it.isOfftopic, it.commentableId!!, it.commentableType!!)
            }.also { comments += it }.j()
            "PATCH $COMMENTS/#" -> json.decodeFromString<CommentRequest>(body).let { r ->
                ownComment(id, auth()).copy(htmlBody = r.body, isOfftopic = r.isOfftopic)
            }.also { comments[comments.indexOfFirst { c -> c.id == id }] = it }.j()
            "DELETE $COMMENTS/#" -> null.also { comments.remove(ownComment(id, auth())) }
            "GET $MESSAGES" -> auth().let { u -> messages.filter { it.to.id == u && it.kind == q["type"] } }.sortedByDescending { it.createdAt }.page(q).j()
            "POST $MESSAGES/mark_read" -> null.also {
                val u = auth()
                val ids = q["ids"].orEmpty().split(',').map { it.toLong() }
                messages.replaceAll { if (it.id in ids && it.to.id == u) it.copy(read = q["is_read"] == "1") else it }
            }
            "DELETE $MESSAGES/#" -> null.also { auth().let { u -> messages.removeIf { it.id == id && (it.to.id == u || it.from.id == u) } } }
            "GET $DIALOGS" -> auth().let { u ->
                messages.filter { it.kind == "private" && (it.to.id == u || it.from.id == u) }.sortedByDescending { it.id }
                    .distinctBy { if (it.from.id == u) it.to.id else it.from.id }.map { Dialog(if (it.from.id == u) it.to else it.from, it) }
            }.j()
            "GET $DIALOGS/#" -> auth().let { u -> messages.filter { it.kind == "private" && setOf(it.from.id, it.to.id) == setOf(u, id) } }.j()
            else -> when {
                key.startsWith("GET $CLUBS/#/") -> item(CLUBS, id)[seg[2]].let { v ->
                    if (seg[2] == "images") (v as List<*>).mapIndexed { i, url -> BasicContent(i + 1L, "", null, Image(url.toString()), null, null, null, null) }
                    else refs(mapOf("members" to USERS, "ranobe" to MANGAS)[seg[2]] ?: seg[2], v).map(::basic)
                }.page(q).j()
                seg[0] == FAVORITES && seg.size >= 3 -> null.also {
                    val k = "${auth()}/${seg[1].replace("Ranobe", "Manga")}/$id"
                    if (x.requestMethod == "POST") favourites += k else favourites -= k
                }
                else -> throw Fail(404)
            }
        }
        send(x, if (out == null) 204 else 200, out?.toString()?.toByteArray() ?: ByteArray(0))
    }
}

fun main(args: Array<String>) = println("Stand-in for the site's API: " + StandIn.start(args.firstOrNull()?.toInt() ?: 0))
