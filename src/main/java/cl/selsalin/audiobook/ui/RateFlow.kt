package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.core.settings.NarrationSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each narration settings value to its speech rate.
class RateFlow(private val source: Flow<NarrationSettings>) : Flow<Float> {
    /**
     * Each collect starts a fresh collection of source; downstream receives only rates, in source
     * order.
     */
    override suspend fun collect(collector: FlowCollector<Float>) = source.collect(RateMapCollector(collector))
}
