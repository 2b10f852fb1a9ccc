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
        // Restores only when the controller and both saved flags exist; otherwise the bars keep
        // their current appearance.
        if (ctl != null && prevStatus != null && prevNav != null) {
            ctl.isAppearanceLightStatusBars = prevStatus
            ctl.isAppearanceLightNavigationBars = prevNav
        }
    }
}
