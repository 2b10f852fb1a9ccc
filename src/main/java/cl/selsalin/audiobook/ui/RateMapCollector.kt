/*
 * Unwraps each emitted value to its speech rate and forwards it downstream.
 */
package cl.selsalin.audiobook.ui

import cl.selsalin.audiobook.core.settings.NarrationSettings
import kotlinx.coroutines.flow.FlowCollector

class RateMapCollector<T>(private val downstream: FlowCollector<Float>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not NarrationSettings makes this cast throw.
        downstream.emit((value as NarrationSettings).rate)
    }
}
