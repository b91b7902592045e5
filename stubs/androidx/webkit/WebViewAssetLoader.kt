/*
 * Stand-in for androidx.webkit's WebViewAssetLoader, which no registry here serves; it has only the
 * members MainActivity calls. An https URL on appassets.androidplatform.net whose path starts with a
 * registered prefix is answered by that prefix's handler with the rest of the path; any other URL
 * gets null.
 */
package androidx.webkit

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.IOException
import java.net.URLConnection

class WebViewAssetLoader private constructor(private val handlers: List<Pair<String, PathHandler>>) {

    fun interface PathHandler {
        fun handle(path: String): WebResourceResponse?
    }

    class Builder {
        private val handlers = mutableListOf<Pair<String, PathHandler>>()

        fun addPathHandler(path: String, handler: PathHandler): Builder = apply { handlers += path to handler }

        fun build() = WebViewAssetLoader(handlers.toList())
    }

    /** Opens the path from the app's assets, with its MIME type from the extension. */
    class AssetsPathHandler(private val context: Context) : PathHandler {
        override fun handle(path: String): WebResourceResponse? = try {
            WebResourceResponse(URLConnection.guessContentTypeFromName(path), null, context.assets.open(path))
        } catch (_: IOException) { null }
    }

    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        if (url.scheme != "https" || url.authority != "appassets.androidplatform.net") return null
        val path = url.path ?: return null
        val (prefix, handler) = handlers.firstOrNull { path.startsWith(it.first) } ?: return null
        return handler.handle(path.removePrefix(prefix))
    }
}
