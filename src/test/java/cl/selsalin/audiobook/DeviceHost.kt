package cl.selsalin.audiobook

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import cl.selsalin.audiobook.playback.PlaybackService
import java.util.Locale
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Robolectric's host part for the device services the app reaches from its start, and no more:
 * binding a MediaController reaches the manifest's PlaybackService (Robolectric hands a bound
 * connection no component of its own), and the TTS engine reports its init status and voices.
 * Put it before the activity rule: `@get:Rule(order = 0)`.
 */
class DeviceHost : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val name = ComponentName(app, PlaybackService::class.java)
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name)
        val service = Robolectric.buildService(PlaybackService::class.java, bind).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(bind))
    }

    /** The engine created last finishes its init with [status], offering [voices]. */
    fun ttsReady(vararg voices: Voice = arrayOf(voice("es-US")), status: Int = TextToSpeech.SUCCESS) {
        voices.forEach(ShadowTextToSpeech::addVoice)
        shadowOf(Looper.getMainLooper()).idle()
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(status) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /** An installed, offline voice for [tag] (e.g. "es-US"). */
        fun voice(tag: String, name: String = "$tag-local") =
            Voice(name, Locale.forLanguageTag(tag), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet())
    }
}
