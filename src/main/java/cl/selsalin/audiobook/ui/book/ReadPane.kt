package cl.selsalin.audiobook.ui.book

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.selsalin.audiobook.core.settings.ReaderSettings
import cl.selsalin.audiobook.ui.reader.ReaderUiState
import cl.selsalin.audiobook.ui.reader.ReaderViewModel
import cl.selsalin.audiobook.ui.theme.lecturaFamily
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.roundToInt

/**
 * Modo Lectura: muestra los párrafos del capítulo con la tipografía de los ajustes, aplica los saltos
 * pendientes y avisa al [ReaderViewModel] cuando la lista se desplaza.
 */
@Composable
fun ReadPane(
    state: ReaderUiState,
    vm: ReaderViewModel,
    listState: LazyListState,
    onSelect: (paragraphIndex: Int) -> Unit,
) {
    // Aplica y consume cualquier salto pendiente (cambio de capítulo / reanudación / pulsar para saltar).
    LaunchedEffect(state.scrollTo, state.paragraphs) {
        state.scrollTo?.let {
            if (state.paragraphs.isNotEmpty()) {
                listState.scrollToItem(it.coerceAtMost(state.paragraphs.size - 1))
            }
            vm.onScrolled()
        }
    }
    // Avisa al ViewModel de cada cambio del primer elemento visible de la lista.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collect { vm.onVisibleParagraph(it) }
    }
    // Suspende el seguir cuando el usuario empieza a arrastrar la lista.
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Start) vm.onUserScroll()
        }
    }
    Box(Modifier.fillMaxSize()) {
        when {
            state.loading -> Unit
            state.chapterError != null -> Column(
                Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(state.chapterError)
                ChapterNav(state, vm)
            }
            else -> {
                val fontSizeSp = state.settings.fontSizeSp
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                ) {
                    itemsIndexed(state.paragraphs, key = { _, p -> p.startOffset }) { i, p ->
                        val live = state.narrating && i == state.narratedParagraph
                        val target = i == state.scrollTo
                        ReadableParagraph(
                            paragraph = p,
                            selected = target,
                            live = live,
                            fontSizeSp = fontSizeSp,
                            lineHeight = state.settings.lineHeight,
                            onSelect = { onSelect(i) },
                        )
                    }
                    item { ChapterNav(state, vm) }
                }
            }
        }
        // Botón para volver a seguir la narración cuando el usuario ha dejado de seguirla.
        if (state.hasNarration && !state.following) {
            ExtendedFloatingActionButton(
                onClick = vm::returnToNarration,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
            ) { Text("Volver a la narración") }
        }
    }
}

@Composable
private fun ChapterNav(state: ReaderUiState, vm: ReaderViewModel) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        OutlinedButton(
            onClick = { vm.openChapter(state.chapterIndex - 1) },
            enabled = state.chapterIndex > 0,
        ) { Text("◀ Anterior") }
        OutlinedButton(
            onClick = { vm.openChapter(state.chapterIndex + 1) },
            enabled = state.chapterIndex < state.chapters.size - 1,
        ) { Text("Siguiente ▶") }
    }
}

/**
 * Traduce el valor del slider de tamaño de letra al ENTERO que se guarda. El [Slider] de Material3
 * entrega el valor como [Float]; se redondea al entero más cercano para que el valor guardado y el
 * mostrado coincidan.
 */
fun fontSizeFromSlider(value: Float): Int = value.roundToInt()

/**
 * Controles de tipografía: tamaño de letra e interlineado, con una vista previa. Cada cambio se entrega
 * a [onChange].
 */
@Composable
fun TypographyControls(
    settings: ReaderSettings,
    onChange: (ReaderSettings) -> Unit,
) {
    Column(
        Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
    ) {
        Text("Tamaño de letra: ${settings.fontSizeSp}")
        Slider(
            value = settings.fontSizeSp.toFloat(),
            onValueChange = { onChange(settings.copy(fontSizeSp = fontSizeFromSlider(it))) },
            valueRange = 14f..28f,
            steps = 13,
        )
        Text("Interlineado: ${"%.1f".format(settings.lineHeight)}")
        Slider(
            value = settings.lineHeight,
            onValueChange = { onChange(settings.copy(lineHeight = it)) },
            valueRange = 1.2f..2.0f,
            steps = 7,
        )
        // Vista previa con la fuente de lectura.
        Text(
            "En un lugar de la Mancha, de cuyo nombre no quiero acordarme…",
            fontSize = settings.fontSizeSp.sp,
            lineHeight = (settings.fontSizeSp * settings.lineHeight).sp,
            fontFamily = lecturaFamily,
            modifier = Modifier.padding(vertical = 16.dp),
        )
    }
}
