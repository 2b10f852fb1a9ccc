package cl.selsalin.audiobook.ui.book

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.selsalin.audiobook.core.reader.Paragraph
import cl.selsalin.audiobook.ui.theme.Andalibro
import cl.selsalin.audiobook.ui.theme.lecturaFamily

/**
 * Un párrafo del lector en la letra de lectura, al tamaño e interlineado de los ajustes. El narrado
 * ([live]) se resalta y el destino de un salto ([selected]) se marca; tocarlo avisa a [onSelect].
 */
@Composable
fun ReadableParagraph(
    paragraph: Paragraph,
    selected: Boolean,
    live: Boolean,
    fontSizeSp: Int,
    lineHeight: Float,
    onSelect: () -> Unit,
) {
    val mark = when {
        live -> Andalibro.Sol.copy(alpha = 0.35f)
        selected -> MaterialTheme.colorScheme.secondaryContainer
        else -> Color.Transparent
    }
    Text(
        paragraph.text,
        fontSize = fontSizeSp.sp,
        lineHeight = (fontSizeSp * lineHeight).sp,
        fontFamily = lecturaFamily,
        modifier = Modifier
            .fillMaxWidth()
            .background(mark)
            .clickable(onClick = onSelect)
            .padding(vertical = 8.dp),
    )
}
