package cl.selsalin.audiobook

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Robolectric's host part for the device services the app reaches from its start, and no more:
 * binding a MediaController reaches the manifest's real PlaybackService (by default Robolectric
 * hands a bound connection no component), and the TTS engine reports its init status and voices.
 * Put it before the activity rule: `@get:Rule(order = 0)`.
 */
class DeviceHost : ExternalResource() {
    override fun before() {
        System.setProperty("robolectric.bindRealServices", "true")
    }

    override fun after() {
        System.clearProperty("robolectric.bindRealServices")
    }

    /** The engine created last finishes its init with [status], offering [voices]. */
    fun ttsReady(vararg voices: Voice = arrayOf(voice("es-US")), status: Int = TextToSpeech.SUCCESS): TextToSpeech {
        voices.forEach(ShadowTextToSpeech::addVoice)
        shadowOf(Looper.getMainLooper()).idle()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(status)
        shadowOf(Looper.getMainLooper()).idle()
        return tts
    }

    companion object {
        /** An installed, offline voice for [tag] (e.g. "es-US"). */
        fun voice(tag: String, name: String = "$tag-local", network: Boolean = false) =
            Voice(name, Locale.forLanguageTag(tag), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network, emptySet())
    }
}
