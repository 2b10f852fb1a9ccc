/*
 * Closes any open book menu by setting the shared menu-owner state to null.
 */
package cl.selsalin.audiobook.ui.library

import androidx.compose.runtime.MutableState

internal class ClearMenu(
    private val menuFor: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        menuFor.value = null
    }
}
