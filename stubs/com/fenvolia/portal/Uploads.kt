// Stand-in for the Fenvolia portal server (the real one can't be had here): in-memory, for tests and local runs.
package com.fenvolia.portal

import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONObject

const val MAX_UPLOAD = 15 * 1024 * 1024
const val MAX_TEMPLATES = 8

/** One part of a multipart/form-data body. */
class Part(val name: String, val filename: String, val type: String, val data: ByteArray)

/** A small multipart/form-data reader (what OkHttp's MultipartBody sends). */
fun parseMultipart(body: ByteArray, contentType: String): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: fail("invalid")
    val text = String(body, Charsets.ISO_8859_1)
    return text.split("--$boundary").drop(1).mapNotNull { chunk ->
        if (chunk.startsWith("--")) return@mapNotNull null
        val split = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val headers = String(chunk.substring(0, split).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        val content = chunk.substring(split + 4).removeSuffix("\r\n")
        val disposition = headers.lines().firstOrNull { it.startsWith("content-disposition", true) }.orEmpty()
        val type = headers.lines().firstOrNull { it.startsWith("content-type", true) }?.substringAfter(":")?.trim().orEmpty()
        fun param(key: String) = Regex("\\b$key=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
        Part(param("name"), param("filename"), type, content.toByteArray(Charsets.ISO_8859_1))
    }
}

/** Keeps bytes and answers their address, "/api/media/<id>". */
fun Portal.keepMedia(owner: String, data: ByteArray, mime: String, filename: String): String {
    if (data.isEmpty()) fail("empty")
    if (data.size > MAX_UPLOAD) fail("too-large")
    val id = UUID.randomUUID().toString().replace("-", "").take(16)
    media[id] = Media(id, owner, mime.ifBlank { "application/octet-stream" }, filename, data)
    return "/api/media/$id"
}

/**
 * POST /api/photo, /api/uploads, /api/public-url: multipart "file" (+ optional "purpose"), or JSON
 * {jpegBase64 | file} as ContourClient's image fallback sends. Answers {photo: {url}}.
 */
fun Portal.upload(owner: String, body: ByteArray, contentType: String): JSONObject {
    val url = if (contentType.startsWith("multipart/", true)) {
        val file = parseMultipart(body, contentType).firstOrNull { it.name == "file" } ?: fail("missing")
        keepMedia(owner, file.data, file.type, file.filename)
    } else {
        val json = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull() ?: fail("invalid")
        val b64 = json.s("jpegBase64").ifBlank { json.s("file") }.ifBlank { json.optJSONObject("action")?.s("jpegBase64").orEmpty() }
        if (b64.isBlank()) fail("missing")
        val data = runCatching { Base64.getMimeDecoder().decode(b64) }.getOrNull() ?: fail("invalid")
        keepMedia(owner, data, "image/jpeg", "photo.jpg")
    }
    return obj("photo" to obj("url" to url))
}

/**
 * POST /api/templates: a landlord's .docx template (multipart "file", purpose=template). Refuses
 * .doc ("legacy-doc"), other names ("not-docx"), a non-zip body ("not-zip"), more than 8 per owner
 * ("limit") and a document without text ("empty"). Answers {template}.
 */
fun Portal.uploadTemplate(owner: String, body: ByteArray, contentType: String): JSONObject {
    if (!contentType.startsWith("multipart/", true)) fail("missing")
    val file = parseMultipart(body, contentType).firstOrNull { it.name == "file" } ?: fail("missing")
    val name = file.filename.trim().ifBlank { "template.docx" }
    val lower = name.lowercase()
    if (lower.endsWith(".doc")) fail("legacy-doc")
    if (!lower.endsWith(".docx")) fail("not-docx")
    if (file.data.size > MAX_UPLOAD) fail("too-large")
    if (templates.count { it.s("ownerId") == owner } >= MAX_TEMPLATES) fail("limit")
    val text = docxText(file.data)
    if (text.isBlank()) fail("empty")
    val placeholders = Regex("\\{\\{\\s*([^{}]+?)\\s*\\}\\}").findAll(text).map { it.groupValues[1] }.distinct().toList()
    val t = obj("id" to newId("tpl"), "ownerId" to owner, "filename" to name, "extractedText" to text.take(20000),
        "placeholders" to placeholders, "createdAt" to now(), "bytes" to file.data.size)
    templates.add(0, t)
    revision++
    return obj("template" to t)
}

/** Plain text of word/document.xml, one line per paragraph; "not-zip" / "not-docx" when it isn't one. */
private fun docxText(data: ByteArray): String {
    if (data.size < 4 || data[0] != 'P'.code.toByte() || data[1] != 'K'.code.toByte()) fail("not-zip")
    val xml = runCatching {
        ZipInputStream(ByteArrayInputStream(data)).use { zip ->
            generateSequence { zip.nextEntry }.firstOrNull { it.name == "word/document.xml" }?.let { zip.readBytes() }
        }
    }.getOrNull() ?: fail("not-docx")
    return String(xml, Charsets.UTF_8)
        .replace(Regex("</w:p>"), "\n").replace(Regex("<w:tab/>"), "\t").replace(Regex("<[^>]+>"), "")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
        .lines().joinToString("\n") { it.trim() }.trim()
}
