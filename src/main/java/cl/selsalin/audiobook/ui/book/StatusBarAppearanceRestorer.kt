package cl.selsalin.audiobook.ui.book

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

// Puts the saved light/dark system bar appearance back once the effect is disposed.
private class StatusBarAppearanceRestorer(
    private val ctl: WindowInsetsControllerCompat?,
    private val prevStatus: Boolean?,
    private val prevNav: Boolean?,
) : DisposableEffectResult {
    override fun dispose() {
        val c = ctl
        val s = prevStatus
        val n = prevNav
        // Restores only when the controller and both saved flags exist; otherwise the bars keep
        // their current appearance.
        if (c != null && s != null && n != null) {
            c.isAppearanceLightStatusBars = s
            c.isAppearanceLightNavigationBars = n
        }
    }
}
