/*
 * Sends bearer-authenticated requests to paths under a base URL and returns the status code and
 * body text. Each verb helper builds its request with authed and passes it to execute. On a 401,
 * execute calls the refresh endpoint once, stores the new token, notifies onTokenRenewed and
 * replays the request with the new header. download skips that retry and streams the body straight
 * to a file. Uploads and downloads can report progress as a fraction between 0 and 1.
 */
package com.cyvofen.govchat.desktop.net

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

class ApiClient(
    private val serverBaseUrl: String,
    @Volatile private var sessionToken: String,
    private val httpClient: OkHttpClient = OkHttpClient(),
    // Appele avec le nouveau token apres un renouvellement (/v1/auth/refresh).
    private val onTokenRenewed: (String) -> Unit = {}
) {
    // Reponse brute de l'API : (code HTTP, corps).
    data class Response(val code: Int, val body: String?)

    // Corps de requete qui signale la progression (0f→1f) a mesure de l'ecriture.
    private class ProgressRequestBody(
        private val delegate: RequestBody,
        val onProgress: (Float) -> Unit
    ) : RequestBody() {
        override fun contentType() = delegate.contentType()
        override fun contentLength() = delegate.contentLength()
        override fun writeTo(sink: BufferedSink) {
            // total is -1 when the delegate's length is unknown, and then no progress is reported.
            val total = contentLength()
            val counting = object : ForwardingSink(sink) {
                var written = 0L
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    // For example, 50 000 of 200 000 bytes reports 0.25; coerceIn caps the value
                    // at 1 if more bytes arrive than announced.
                    if (total > 0) onProgress((written.toFloat() / total).coerceIn(0f, 1f))
                }
            }
            // The delegate writes into a buffer over the counting sink, so every chunk passes
            // through write(); the flush pushes the last buffered bytes through before returning.
            val buffer = counting.buffer()
            delegate.writeTo(buffer)
            buffer.flush()
        }
    }

    // The token is read when the builder is made, so on replay execute has to overwrite the
    // header.
    private fun authed(path: String) = Request.Builder()
        .url("$serverBaseUrl$path")
        .header("Authorization", "Bearer $sessionToken")

    // Joue la requete ; sur 401, tente un renouvellement du token une fois puis rejoue.
    // Les requetes au corps a usage unique ne sont pas rejouees.
    private fun execute(request: Request): Response {
        val premier = appel(request)
        // Any status other than 401, errors included, is returned unchanged.
        if (premier.code != 401) return premier
        val corps = request.body
        // A one-shot body cannot be written twice, so the first 401 response is kept.
        if (corps != null && corps.isOneShot()) return premier
        val nouveau = renouvelerJeton() ?: return premier
        // The token is stored before the replay so later requests use it; if the replay also gets
        // 401, no second refresh is tried.
        sessionToken = nouveau
        onTokenRenewed(nouveau)
        val rejoue = request.newBuilder().header("Authorization", "Bearer $nouveau").build()
        return appel(rejoue)
    }

    private fun appel(request: Request): Response {
        // use closes the response after the whole body has been read into a string.
        httpClient.newCall(request).execute().use { response ->
            return Response(response.code, response.body?.string())
        }
    }

    /** Renouvelle le token de session ; null si indisponible. */
    private fun renouvelerJeton(): String? = runCatching {
        // Posts an empty JSON body with the current token; a thrown exception, a non-2xx status, a
        // missing body, or a missing or blank "token" field all give null.
        val request = Request.Builder()
            .url("$serverBaseUrl/v1/auth/refresh")
            .header("Authorization", "Bearer $sessionToken")
            .post("".toByteArray().toRequestBody(JSON))
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use null
            val corps = response.body?.string() ?: return@use null
            Gson().fromJson(corps, JsonObject::class.java)?.get("token")?.asString
                ?.takeIf { it.isNotBlank() }
        }
    }.getOrNull()

    fun get(path: String): Response {
        return execute(authed(path).get().build())
    }

    fun put(path: String, json: String): Response {
        return execute(authed(path).put(json.toRequestBody(JSON)).build())
    }

    fun putBytes(path: String, body: ByteArray, contentType: String): Response {
        return execute(authed(path).put(body.toRequestBody(contentType.toMediaType())).build())
    }

    fun post(path: String, json: String): Response {
        return execute(authed(path).post(json.toRequestBody(JSON)).build())
    }

    fun delete(path: String): Response {
        return execute(authed(path).delete().build())
    }

    fun patch(path: String, json: String): Response {
        return execute(authed(path).patch(json.toRequestBody(JSON)).build())
    }

    fun postMultipartFile(path: String, file: File, onProgress: ((Float) -> Unit)? = null): Response {
        // The part is always named "file" with the filename "blob.enc", whatever the local file is
        // called.
        val fileBody = file.asRequestBody(OCTET)
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "blob.enc", if (onProgress != null) ProgressRequestBody(fileBody, onProgress) else fileBody)
            .build()
        return execute(authed(path).post(body).build())
    }

    fun download(path: String, dest: File, onProgress: ((Float) -> Unit)? = null): Boolean {
        // This call does not go through execute, so a 401 simply returns false without a token
        // refresh.
        httpClient.newCall(authed(path).get().build()).execute().use { response ->
            if (!response.isSuccessful) return false
            val body = response.body ?: return false
            val total = body.contentLength()
            val input = body.byteStream()
            // dest is only opened after a successful status; read or write exceptions propagate
            // and can leave a partial file.
            FileOutputStream(dest).use { out ->
                val buf = ByteArray(64 * 1024)
                var readTotal = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    readTotal += n
                    if (total > 0 && onProgress != null) {
                        // With 64 KiB reads, 131 072 of 262 144 bytes reports 0.5.
                        onProgress((readTotal.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
            return true
        }
    }

    private companion object {
        val JSON = "application/json".toMediaType()
        val OCTET = "application/octet-stream".toMediaType()
    }
}
