/*
 * Opens the given drawer, suspending until its open animation finishes.
 */
package cl.selsalin.audiobook.ui.book

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawer: DrawerState) {
    drawer.open()
}
