/*
 * Draws a static listening view from a ReaderUiState, stacking the cover, title, chapter and
 * author, a chapter and percent line, and the remaining text in one centred column. The cover path
 * goes through the coverFile callback. The pane only reads state and keeps none of its own.
 */
package cl.selsalin.audiobook.ui.book

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cl.selsalin.audiobook.ui.library.BookCover
import cl.selsalin.audiobook.ui.reader.ReaderUiState
import cl.selsalin.audiobook.ui.theme.Andalibro
import java.io.File

/** A la escucha: panel estático de portada + tipografía centrada. */
@Composable
fun ListenPane(state: ReaderUiState, coverFile: (String) -> File?) {
    // getOrNull yields null when positionChapter is out of range or chapters is empty, so the
    // chapter is left out instead of throwing.
    val chapter = state.chapters.getOrNull(state.positionChapter)?.title
    // spacedBy with CenterVertically keeps 6 dp gaps and centres the whole group vertically.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // coverFile is called only when coverPath is non-null; otherwise BookCover receives null.
        BookCover(
            title = state.title,
            coverFile = state.coverPath?.let(coverFile),
            modifier = Modifier.fillMaxWidth(0.6f).padding(bottom = 12.dp),
        )
        Text(
            state.title,
            style = MaterialTheme.typography.titleLarge,
            color = Andalibro.Crema,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // listOfNotNull drops a null part, so a chapter "Prologue" with a null author shows just
        // "Prologue", with no stray separator.
        Text(
            listOfNotNull(chapter, state.author).joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium,
            color = Andalibro.Crema.copy(alpha = .8f),
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // positionChapter is zero-based, hence +1; the percent is truncated, so positionChapter 2
        // and bookFraction 0.457 show "Cap. 3 · 45 %".
        Text(
            "Cap. ${state.positionChapter + 1} · ${(state.bookFraction * 100f).toInt()} %",
            style = MaterialTheme.typography.bodySmall,
            color = Andalibro.Crema.copy(alpha = .8f),
        )
        Text(
            state.remaining,
            style = MaterialTheme.typography.bodySmall,
            color = Andalibro.Sol,
        )
    }
}
