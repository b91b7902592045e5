/*
 * Hosts one full-screen WebView that loads the bundled page and exposes an AndroidApp bridge to it
 * as window.AndroidApp. WebViewAssetLoader serves the assets under the
 * appassets.androidplatform.net origin, so file access stays off. Lifecycle callbacks pause and
 * resume the WebView, pass the back key to the page, and release the speech engine on destroy.
 */
package com.drabetro.app

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat

/**
 * 加载内置本地网页(assets/www)。
 * 使用 WebViewAssetLoader 把 assets 挂到
 *   https://appassets.androidplatform.net/assets/...
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var bridge: AndroidApp

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 保持屏幕常亮
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Created before the WebView so it can be registered below. TTS starts initialising here,
        // so hasChineseVoice may still be false when the page first loads.
        bridge = AndroidApp(this)

        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets the page start audio without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.allowFileAccess = false              // 安全:已用 AssetLoader,关闭 file
            settings.allowContentAccess = false
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.textZoom = 100                       // 固定文字缩放为 100%
            // 设置页面底色
            setBackgroundColor(getColor(R.color.page))

            // 原生能力:TTS / 振动 / 退出
            addJavascriptInterface(bridge, "AndroidApp")

            webViewClient = object : WebViewClientCompat() {
                override fun shouldInterceptRequest(
                    view: WebView, request: WebResourceRequest
                ): WebResourceResponse? {
                    // Returns the asset for /assets/ URLs on the loader host. Any other request
                    // gets null from the loader and falls back to default handling.
                    return assetLoader.shouldInterceptRequest(request.url)
                        ?: super.shouldInterceptRequest(view, request)
                }
            }
        }
        setContentView(web)
        web.loadUrl("https://appassets.androidplatform.net/assets/www/index.html")
    }

    override fun onStart() {
        super.onStart()
        web.onResume()
    }

    override fun onStop() {
        web.onPause()
        super.onStop()
    }

    // 系统返回键交给页面处理
    @Suppress("DEPRECATION")
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Calls drabeTroBack only if the page defines it. The key is consumed either way, so
            // back never closes the activity by itself.
            web.evaluateJavascript("window.drabeTroBack && window.drabeTroBack()", null)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Releases the speech engine before the WebView holding its bridge is destroyed.
        bridge.shutdown()
        web.destroy()
        super.onDestroy()
    }
}
