/*
 * Bridges a WebView page to native text-to-speech, vibration and exit. The constructor starts the
 * TextToSpeech engine. Its init callback picks a Chinese locale, stores the outcome in zhOk and
 * installs a listener that keeps busy in step with playback. speak does nothing until zhOk is
 * true. The owning activity calls shutdown to release the engine.
 */
package com.drabetro.app

import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.Locale

/**
 * 提供给页面的原生能力:
 * 1. TTS 语音播报;
 * 2. 播报状态(busy);
 * 3. 系统振动;
 * 4. 原生退出。
 * 页面经 @JavascriptInterface 调用这些方法。
 */
class AndroidApp(private val activity: MainActivity) {

    /**
     * Set by speak and onStart, and cleared by onDone, onError, stopSpeak or a failed speak. It is
     * volatile because JavaScript interface calls arrive on a WebView background thread.
     */
    @Volatile var busy = false
    private var tts: TextToSpeech? = null
    /**
     * Stays false if init fails or no Chinese locale is usable.
     */
    @Volatile private var zhOk = false

    companion object { private const val TAG = "drabetro" }

    init {
        try {
            tts = TextToSpeech(activity) { status ->
                if (status != TextToSpeech.SUCCESS) {
                    Log.w(TAG, "TTS 初始化失败 status=$status")
                    return@TextToSpeech
                }
                zhOk = pickChinese()
                // 语速/音调在主线程设置
                if (zhOk) {
                    activity.runOnUiThread {
                        tts?.setSpeechRate(0.92f)
                        tts?.setPitch(1.15f)
                    }
                }
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) { busy = true }
                    override fun onDone(utteranceId: String?) { busy = false }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) { busy = false }
                })
                Log.i(TAG, "TTS 就绪，中文音色=$zhOk")
            }
        } catch (e: Exception) { Log.w(TAG, "TTS 不可用", e) }
    }

    /**
     * Tries simplified, generic and then traditional Chinese, in that order. It stops at the first
     * locale reporting neither LANG_MISSING_DATA nor LANG_NOT_SUPPORTED, and the engine is left
     * set to that locale.
     */
    private fun pickChinese(): Boolean {
        val t = tts ?: return false
        for (loc in listOf(
            Locale.SIMPLIFIED_CHINESE, Locale.CHINESE, Locale.TRADITIONAL_CHINESE
        )) {
            val r = t.setLanguage(loc)
            if (r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED) {
                return true
            }
        }
        return false
    }

    @JavascriptInterface fun hasChineseVoice(): Boolean = zhOk
    /**
     * busy covers the gap between speak and the engine's onStart, when isSpeaking may still be
     * false.
     */
    @JavascriptInterface fun isSpeaking(): Boolean = busy || (tts?.isSpeaking == true)

    @JavascriptInterface
    fun speak(text: String) {
        // Input is trimmed and cut to 800 characters, and QUEUE_FLUSH drops any utterance still
        // playing.
        val s = text.trim().take(800)
        if (!zhOk || s.isEmpty()) return
        busy = true
        try {
            if (tts?.speak(s, TextToSpeech.QUEUE_FLUSH, null, "kid") != TextToSpeech.SUCCESS) busy = false
        } catch (e: Exception) { busy = false }
    }

    @JavascriptInterface
    fun stopSpeak() {
        busy = false
        try { tts?.stop() } catch (_: Exception) {}
    }

    @JavascriptInterface
    fun vibrate(ms: Int) {
        if (ms <= 0) return
        val vib = activity.getSystemService(Vibrator::class.java) ?: return
        try {
            vib.vibrate(VibrationEffect.createOneShot(ms.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {}
    }

    @JavascriptInterface
    fun exitApp() {
        // The bridge runs off the UI thread, so finish is posted there.
        activity.runOnUiThread { activity.finish() }
    }

    fun shutdown() {
        try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
    }
}
