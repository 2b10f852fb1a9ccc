package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.core.settings.NarrationSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each narration settings value to its speech rate.
class RateFlow2(
    private val source: Flow<NarrationSettings>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        // Each collect re-collects source; errors from source or downstream propagate to this
        // caller.
        source.collect(RateMapCollector2(collector))
    }
}
