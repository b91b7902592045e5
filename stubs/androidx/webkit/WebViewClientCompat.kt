/* Stand-in for androidx.webkit's WebViewClientCompat, which no registry here serves: a WebViewClient. */
package androidx.webkit

import android.webkit.WebViewClient

open class WebViewClientCompat : WebViewClient()
