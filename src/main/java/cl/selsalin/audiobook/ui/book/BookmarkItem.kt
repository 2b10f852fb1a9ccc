/*
 * Draws one bookmark as a full-width row: the label and the chapter title are stacked on the left,
 * with a delete button on the right. The row tap and the icon tap go to separate action objects.
 * Both are built from vm and bookmark, and the row's action also gets close.
 */
package cl.selsalin.audiobook.ui.book

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cl.selsalin.audiobook.core.model.Bookmark
import cl.selsalin.audiobook.ui.reader.ReaderUiState
import cl.selsalin.audiobook.ui.reader.ReaderViewModel

/** Fila de un marcador: su texto y capítulo; tocarla salta a él, el icono lo borra. */
@Composable
fun BookmarkItem(bookmark: Bookmark, vm: ReaderViewModel, close: () -> Unit, state: ReaderUiState) {
    // clickable comes before padding, so the start padding is part of the touch area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = BookmarkJumpAction(vm, bookmark, close)).padding(start = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the width the icon leaves, so a long label is cut at
        // two lines instead of pushing the button away.
        Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
            Text(bookmark.label, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The lookup is by position in state.chapters. With chapterIndex 7 and five chapters
            // loaded, or an empty list, the second line is simply left out.
            state.chapters.getOrNull(bookmark.position.chapterIndex)?.let {
                Text(it.title, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The icon's own click handler takes the tap, so pressing delete does not also fire the
        // row's click.
        IconButton(onClick = BookmarkDeleteAction(vm, bookmark)) {
            Icon(Icons.Filled.Delete, contentDescription = "Borrar marcador")
        }
    }
}
