package cl.selsalin.audiobook.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Pide el permiso POST_NOTIFICATIONS (Android 13+). La función devuelta
 * no hace nada en versiones anteriores o si el permiso ya está
 * concedido, y pide el permiso como máximo una vez mientras se
 * conserve el estado recordado.
 */
@Composable
fun rememberNotificationPermissionRequest(): () -> Unit {
    // Stored in remembered state so it survives recomposition but not leaving the composition.
    val context = LocalContext.current
    val asked = remember { mutableStateOf(false) }
    // The result is ignored; each call re-reads the current grant instead.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { /* sin acción */ }

    return remember(context, launcher) {
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !asked.value &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // Set before launching so repeated calls ask once, even if the user denies.
                asked.value = true
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
