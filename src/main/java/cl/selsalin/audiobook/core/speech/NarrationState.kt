package cl.selsalin.audiobook.core.speech

import cl.selsalin.audiobook.core.segmentation.Segment

/** Estado de la narración. `sleepEndsAt` es el instante en que vence el temporizador de sueño. */
data class NarrationState(
    val chapterIndex: Int = 0,
    val segment: Segment? = null,
    val playing: Boolean = false,
    val finished: Boolean = false,
    val error: NarrationError? = null,
    val sleep: SleepTimer = SleepTimer.Off,
    val sleepEndsAt: Long? = null,
)
