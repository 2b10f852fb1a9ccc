/*
 * Library screen with no data state of its own: it draws LibraryUiState, and every user action
 * leaves through a callback. Local state covers only the snackbar host, the id of the book whose
 * long-press menu is open, and the book waiting for delete confirmation. The top bar always offers
 * import and settings. The column shows an import progress bar and the missing-voice card when
 * flagged, then either the empty-library button or the search field, sort chips and cover grid.
 * Deleting takes two steps: the menu sets toDelete, and the dialog confirms before onDelete runs.
 */
package cl.selsalin.audiobook.ui.library

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import cl.selsalin.audiobook.core.library.LibrarySort
import cl.selsalin.audiobook.core.model.Book
import cl.selsalin.audiobook.ui.player.PlayPauseIcon
import java.io.File

// Tipos que ofrece el selector de documentos: EPUB, PDF y TXT.
private val BOOK_MIME_TYPES = arrayOf("application/epub+zip", "application/pdf", "text/plain")

/**
 * The chip row follows this list's order. A LibrarySort left out of it gets no chip.
 */
private val SORT_LABELS = listOf(
    LibrarySort.RECENT to "Recientes",
    LibrarySort.TITLE to "Título",
    LibrarySort.AUTHOR to "Autor",
)

/**
 * Biblioteca: buscador, orden, card "Seguir escuchando", grilla de portadas con
 * menú de mantener apretado (escuchar / eliminar con confirmación) y el aviso
 * de falta de voz en español.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun LibraryScreen(
    state: LibraryUiState,
    coverFile: (Book) -> File?,
    onImport: (Uri) -> Unit,
    onOpenBook: (String) -> Unit,
    onListenBook: (String) -> Unit,
    onSearch: (String) -> Unit,
    onSort: (LibrarySort) -> Unit,
    onDelete: (String) -> Unit,
    onCardPlayPause: () -> Unit,
    onCardSkip: (Int) -> Unit,
    onMessageShown: () -> Unit,
    onMiniPlayerExpand: (String) -> Unit,
    onDownloadVoices: () -> Unit,
    onRefreshVoices: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Un documento no elegido (null) no importa nada.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(onImport)
    }
    // The top-bar button and the empty-library button share this launcher. A document chosen
    // through it goes to onImport.
    val pick = { picker.launch(BOOK_MIME_TYPES) }
    val snackbar = remember { SnackbarHostState() }
    // Holds the id of the book whose menu is open, or null for none. A single value means at most
    // one menu is open at a time.
    val menuFor = remember { mutableStateOf<String?>(null) }
    // When non-null, this book's confirmation dialog is shown. Every way of leaving the dialog
    // clears it.
    val toDelete = remember { mutableStateOf<Book?>(null) }

    // Mensaje de una vez: se muestra y se avisa al ViewModel para que no se repita.
    LaunchedEffect(state.message) {
        // The effect is keyed on the message. A new message cancels a snackbar still waiting, and
        // onMessageShown is not called for the cancelled one.
        val message = state.message ?: return@LaunchedEffect
        snackbar.showSnackbar(message)
        // This runs only after showSnackbar returns, that is, once the snackbar is dismissed or
        // times out.
        onMessageShown()
    }
    // Al volver (p. ej. de instalar una voz) se vuelven a consultar las voces.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { onRefreshVoices() }

    // Content is offset by pad, so the column starts below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Biblioteca") },
                actions = {
                    TextButton(onClick = pick, enabled = !state.importing) { Text("+ Importar") }
                    IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, "Ajustes") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The progress bar and both import buttons follow state.importing. While an import
            // runs, no second pick can be launched.
            if (state.importing) LinearProgressIndicator(Modifier.fillMaxWidth())
            // This card comes before the early return, so it also shows on an empty library.
            if (state.missingSpanishVoice) {
                Card(
                    Modifier.fillMaxWidth().padding(16.dp, 8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Falta la voz en español", style = MaterialTheme.typography.titleMedium)
                        Text("Descárgala para escuchar tus libros, también sin internet.")
                        Button(onClick = onDownloadVoices) { Text("Descargar voz") }
                    }
                }
            }
            // Sin libros ni búsqueda: la biblioteca vacía invita a importar.
            if (state.books.isEmpty() && state.search.isEmpty()) {
                // Covers the space the search field and grid would use, with the button centred.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Button(onClick = pick, enabled = !state.importing) { Text("Agregar tu primer libro") }
                }
                // Ends the column early, so search, chips and grid are not composed. If a search
                // finds no books, search is not empty, so the field stays and the text can be
                // cleared.
                return@Column
            }
            // A controlled field: it shows state.search, and each edit only reaches the screen
            // once state returns it.
            OutlinedTextField(
                value = state.search,
                onValueChange = onSearch,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                placeholder = { Text("Buscar por título o autor") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true,
            )
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((sort, label) in SORT_LABELS) {
                    // A chip is selected when state.sort equals its sort. Tapping it calls onSort
                    // even if it is already selected.
                    FilterChip(selected = state.sort == sort, onClick = { onSort(sort) }, label = { Text(label) })
                }
            }
            // Adaptive(104.dp) fits as many columns of at least 104 dp as the width allows. At 360
            // dp the width after padding is 328 dp, and (328 + 12) / (104 + 12) rounds down to 2
            // columns. weight(1f) gives the grid the height left below the fixed rows.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(104.dp),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // maxLineSpan makes the card take a full row whatever the column count. It is
                // emitted before the books, so it sits first.
                state.continueItem?.let { item ->
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        ContinueCard(item, coverFile(item.book), onCardPlayPause, onCardSkip, onMiniPlayerExpand)
                    }
                }
                // Keying by book id keeps each cell's state tied to its book when sorting or
                // search reorders the list. Lazy grid keys must be unique.
                items(state.books, key = { it.book.id }) { item ->
                    val book = item.book
                    // The click objects are rebuilt only when their remembered inputs change. The
                    // long-click one receives menuFor, which the menu below reads.
                    Column(
                        Modifier.combinedClickable(
                            onClick = remember(onOpenBook, book) { OpenBook(onOpenBook, book) },
                            onLongClick = remember(book) { SelectMenuBook(book, menuFor) },
                        ),
                    ) {
                        // The Box lets the dropdown anchor to the cover.
                        Box {
                            BookCover(book.title, coverFile(book))
                            // Only the cell whose book id matches menuFor opens its menu.
                            DropdownMenu(
                                expanded = menuFor.value == book.id,
                                onDismissRequest = remember { ClearMenu(menuFor) },
                            ) {
                                // The menu items get menuFor and toDelete, so they can close the
                                // menu or queue this book for confirmation.
                                BookMenuItems(onListenBook, book, menuFor, toDelete)
                            }
                        }
                        Text(book.title, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        book.author?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // A book with null progress shows no bar.
                        item.progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) }
                    }
                }
            }
        }
    }

    // Composed after the Scaffold, the dialog appears whenever toDelete holds a book.
    toDelete.value?.let { book -> DeleteDialog(book, toDelete, onDelete) }
}

/**
 * Every exit clears toDelete first, so the dialog closes. onDelete runs only from the confirm
 * button, with the id of the book captured when the dialog was composed.
 */
@Composable
private fun DeleteDialog(book: Book, toDelete: MutableState<Book?>, onDelete: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = { toDelete.value = null },
        title = { Text("¿Eliminar «${book.title}»?") },
        text = { Text("Se borran el libro, su avance y sus marcadores.") },
        confirmButton = {
            TextButton(onClick = {
                toDelete.value = null
                onDelete(book.id)
            }) { Text("Eliminar") }
        },
        dismissButton = { TextButton(onClick = { toDelete.value = null }) { Text("Cancelar") } },
    )
}

/**
 * "Seguir escuchando": tocarla abre el libro en modo escucha; ▶ lo arranca
 * (RECIENTE) o pausa/reanuda, y con narración activa trae −1 y +1.
 */
@Composable
private fun ContinueCard(
    item: ContinueItem,
    coverFile: File?,
    onPlayPause: () -> Unit,
    onSkip: (Int) -> Unit,
    onExpand: (String) -> Unit,
) {
    // This when covers every CardStatus, so a new constant will not compile until it gets a label
    // here.
    val status = when (item.status) {
        CardStatus.RECIENTE -> "Reciente"
        CardStatus.SONANDO -> "Sonando"
        CardStatus.EN_PAUSA -> "En pausa"
    }
    // Tapping the card body passes the book id to onExpand. The buttons below handle their own
    // taps.
    Card(onClick = { onExpand(item.book.id) }, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            BookCover(item.book.title, coverFile, Modifier.width(56.dp))
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text("Seguir escuchando", style = MaterialTheme.typography.labelMedium)
                Text(item.book.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The status line joins the label and remaining, for example "En pausa · "
                // followed by item.remaining.
                Text("$status · ${item.remaining}", style = MaterialTheme.typography.bodySmall)
                LinearProgressIndicator(progress = { item.progress }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
            }
        }
        // Card content is a column, so align(End) pushes this button row to the right edge.
        Row(Modifier.align(Alignment.End).padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A RECIENTE card shows only play. SONANDO and EN_PAUSA add −1 and +1, which call
            // onSkip with -1 and 1.
            val active = item.status != CardStatus.RECIENTE
            if (active) TextButton(onClick = { onSkip(-1) }) { Text("−1") }
            // The icon is passed true only while SONANDO.
            IconButton(onClick = onPlayPause) { PlayPauseIcon(item.status == CardStatus.SONANDO) }
            if (active) TextButton(onClick = { onSkip(1) }) { Text("+1") }
        }
    }
}
