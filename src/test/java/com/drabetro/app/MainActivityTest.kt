/*
 * Runs MainActivity under Robolectric and checks its window flags, WebView setup, the bundled page
 * served by the WebView client, the bridge registered as "AndroidApp", its speech engine,
 * vibration, the back key and lifecycle calls. Most tests go through launch, which registers
 * usable locales with the shadow engine, runs the activity to resumed and then fires the engine's
 * init callback with a chosen status. The getters read through the shared controller, so they only
 * work once it has created the activity. The most recent TextToSpeech instance is taken to be the
 * activity's engine.
 */
package com.drabetro.app

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.util.Locale
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own controller and activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    /**
     * Casts the content view straight to WebView, so the activity's content view must be the
     * WebView itself.
     */
    private val web get() = shadowOf(activity).contentView as WebView
    /**
     * Follows the newest engine, so in the fallback test it tracks the activity built in that loop
     * pass.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun bridgeOf(activity: MainActivity) =
        shadowOf(shadowOf(activity).contentView as WebView).getJavascriptInterface("AndroidApp") as AndroidApp

    /** Starts MainActivity and lets its speech engine finish init with these locales usable. */
    private fun launch(vararg voices: Locale, status: Int = TextToSpeech.SUCCESS): AndroidApp {
        voices.forEach(ShadowTextToSpeech::addLanguageAvailability)
        controller.setup()
        // Passing status lets a test fake a failed init, as failedInitLeavesNoVoice does with
        // ERROR.
        tts.onInitListener.onInit(status)
        return bridgeOf(activity)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun launchShowsTheBundledPage() {
        controller.setup()
        // Infix and binds tighter than !=, so the flag is masked first and then compared with
        // zero.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(activity.getColor(R.color.page), shadowOf(web).backgroundColor)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || allowContentAccess)
        }
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadowOf(web).lastLoadedUrl)
    }

    @Test fun pageIsServedFromAssetsAndOtherUrlsFallThrough() {
        controller.setup()
        val client = shadowOf(web).webViewClient
        // Feeding the start URL back checks that the client resolves its own page; !! fails the
        // test if it returns null.
        val page = client.shouldInterceptRequest(web, request(shadowOf(web).lastLoadedUrl))!!
        assertEquals("text/html", page.mimeType)
        val html = page.data.reader().readText()
        // Each bridge method name and the back hook must appear in the page source.
        for (call in listOf("speak(", "stopSpeak(", "vibrate(", "hasChineseVoice(", "isSpeaking(", "exitApp(", "drabeTroBack")) {
            assertTrue(call, call in html)
        }
        // The same path on another host must return null, so the request is left to the WebView.
        assertNull(client.shouldInterceptRequest(web, request("https://example.com/assets/www/index.html")))
    }

    @Test fun simplifiedChineseIsPickedWithRateAndPitch() {
        assertTrue(launch(Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE).hasChineseVoice())
        assertEquals(Locale.SIMPLIFIED_CHINESE, tts.currentLanguage)
        // Reads the private parameter bundle by field name, since the shadow does not expose rate
        // or pitch.
        val params = ReflectionHelpers.getField<Bundle>(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams")
        assertEquals(92, params.getInt("rate"))
        assertEquals(115, params.getInt("pitch"))
    }

    @Test @Config(shadows = [PickyTextToSpeech::class])
    fun voiceFallsBackToGenericThenTraditionalChinese() {
        val (missing, none, ok) = listOf(TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED, TextToSpeech.LANG_AVAILABLE)
        // Each row lists the answers for simplified, generic and traditional Chinese, in that
        // order, with the locale expected. For missing, none, ok, the first two answers are
        // negative, so traditional Chinese is the one taken.
        for ((answers, picked) in listOf(
            listOf(missing, ok, ok) to Locale.CHINESE,
            listOf(missing, none, ok) to Locale.TRADITIONAL_CHINESE,
            listOf(missing, none, none) to null,
        )) {
            PickyTextToSpeech.answers = listOf(Locale.SIMPLIFIED_CHINESE, Locale.CHINESE, Locale.TRADITIONAL_CHINESE).zip(answers).toMap()
            // Builds a separate activity each pass, so each pass creates a new engine and tts
            // points at it.
            val app = bridgeOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            assertEquals(picked != null, app.hasChineseVoice())
            // picked reflects only the last setLanguage call, so the first row also shows that the
            // activity stops trying after the first locale it gets.
            assertEquals(picked, PickyTextToSpeech.picked)
        }
    }

    @Test fun failedInitLeavesNoVoice() {
        val app = launch(Locale.SIMPLIFIED_CHINESE, status = TextToSpeech.ERROR)
        assertFalse(app.hasChineseVoice())
        app.speak("你好")
        // After a failed init, speak sends nothing to the engine.
        assertNull(tts.lastSpokenText)
        assertFalse(app.isSpeaking())
    }

    @Test fun speakTrimsCutsAndFlushes() {
        val app = launch(Locale.SIMPLIFIED_CHINESE)
        app.speak("  你好  ")
        assertEquals("你好", tts.lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        app.speak("字".repeat(900))
        // 900 characters are cut to the first 800.
        assertEquals(800, tts.lastSpokenText.length)
        app.speak("   ")
        // Whitespace-only text trims to empty and is dropped, so the list stays at two.
        assertEquals(2, tts.spokenTextList.size)
    }

    @Test fun speakingLastsUntilTheEngineIsDoneOrFails() {
        val app = launch(Locale.SIMPLIFIED_CHINESE)
        app.speak("你好")
        assertTrue(app.isSpeaking())
        // isSpeaking only turns false after the main looper runs its pending work.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(app.isSpeaking())
        app.speak("你好")
        // An engine error clears the speaking state just as completion does.
        tts.utteranceProgressListener.onError("kid", TextToSpeech.ERROR_SYNTHESIS)
        assertFalse(app.isSpeaking())
    }

    @Test fun stopSpeakStopsTheEngine() {
        val app = launch(Locale.SIMPLIFIED_CHINESE)
        app.speak("你好")
        app.stopSpeak()
        assertTrue(tts.isStopped)
        assertFalse(app.isSpeaking())
    }

    @Test fun vibrateIsOneShotAndSkipsNonPositiveTimes() {
        val app = launch()
        val vibrator = shadowOf(activity.getSystemService(android.os.Vibrator::class.java))
        // Zero is skipped; only a positive time vibrates.
        app.vibrate(0)
        assertFalse(vibrator.isVibrating)
        app.vibrate(40)
        assertEquals(40L, vibrator.milliseconds)
    }

    @Test fun exitAppFinishesTheActivity() {
        launch().exitApp()
        assertTrue(activity.isFinishing)
    }

    @Test fun backKeyGoesToThePageAndIsConsumed() {
        controller.setup()
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        // The script calls the page's hook only if the page defines it.
        assertEquals("window.drabeTroBack && window.drabeTroBack()", shadowOf(web).lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)
    }

    @Test fun lifecycleResumesPausesAndReleases() {
        controller.create()
        // The WebView resumes on start, not on create, and pauses on stop.
        assertFalse(shadowOf(web).wasOnResumeCalled())
        controller.start()
        assertTrue(shadowOf(web).wasOnResumeCalled())
        controller.stop()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        // Kept before destroy so the check targets the same WebView.
        val view = web
        controller.destroy()
        assertTrue(tts.isShutdown)
        assertTrue(shadowOf(view).wasDestroyCalled())
    }
}

/** Answers setLanguage from [answers], so that the engine can refuse one Chinese locale and take another. */
@Implements(TextToSpeech::class)
class PickyTextToSpeech : ShadowTextToSpeech() {
    /**
     * Returns the mapped code and records the locale only for a non-negative code. getValue throws
     * for any locale not in answers.
     */
    @Implementation
    override fun setLanguage(locale: Locale): Int = answers.getValue(locale).also { picked = locale.takeIf { _ -> it >= 0 } }

    /**
     * These values live in the companion and outlast a single test, and setLanguage overwrites
     * picked on each call.
     */
    companion object {
        var answers = mapOf<Locale, Int>()
        var picked: Locale? = null
    }
}
