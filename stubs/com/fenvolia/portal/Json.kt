// Stand-in for the Fenvolia portal server (the real one can't be had here): in-memory, for tests and local runs.
package com.fenvolia.portal

import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** A refusal answered as HTTP [status] with the body {"error": code}, the form ContourClient reads. */
class PortalError(val code: String, val status: Int) : RuntimeException(code)

private val STATUS = mapOf(
    "unauth" to 401, "forbidden" to 403, "kyc" to 403, "not-found" to 404, "method" to 405,
    "exists" to 409, "overlap" to 409, "unavailable" to 409, "inactive" to 409, "limit" to 409,
    "too-large" to 413, "mismatch" to 422, "empty" to 422,
)

fun fail(code: String): Nothing = throw PortalError(code, STATUS[code] ?: 400)

fun ensure(ok: Boolean, code: String) {
    if (!ok) fail(code)
}

/** Builds an object, skipping null values; lists and maps become JSON arrays and objects. */
fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().also { o ->
    kv.forEach { (k, v) -> if (v != null) o.put(k, wrap(v)) }
}

fun wrap(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is JSONObject, is JSONArray -> v
    is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), wrap(x)) } }
    is Iterable<*> -> JSONArray().also { a -> v.forEach { a.put(wrap(it)) } }
    else -> v
}

/** Text of a key; missing and JSON null both read as "". */
fun JSONObject.s(key: String): String = if (!has(key) || isNull(key)) "" else optString(key)

fun JSONObject.copy(): JSONObject = JSONObject(toString())

fun JSONObject.strings(key: String): List<String> = optJSONArray(key).strings()

fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONObject.keyList(): List<String> = buildList { keys().forEach { add(it) } }

/** A money field read as a number, also from a numeric string; anything else is 0. */
fun JSONObject.money(key: String): Double = when (val v = opt(key)) {
    is Number -> v.toDouble()
    is String -> v.toDoubleOrNull() ?: 0.0
    else -> 0.0
}

fun today(): String = LocalDate.now().toString()

fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

fun date(raw: String): LocalDate? = runCatching { LocalDate.parse(raw) }.getOrNull()

fun median(values: List<Double>): Double {
    if (values.isEmpty()) return 0.0
    val v = values.sorted()
    return if (v.size % 2 == 1) v[v.size / 2] else (v[v.size / 2 - 1] + v[v.size / 2]) / 2
}

/** Lower-case words of a text, for the word searches of the catalog and the AI stand-ins. */
fun words(text: String): List<String> =
    text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 1 }
