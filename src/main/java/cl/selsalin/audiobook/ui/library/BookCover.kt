/*
 * Shows a book cover at a 2:3 ratio with rounded corners, decoding the image file off the main
 * thread at a reduced size. If the file is missing, unreadable or still decoding, it draws a
 * colored box with the title instead. The box color comes from the title's hash, and its text
 * color is chosen to match.
 */
package cl.selsalin.audiobook.ui.library

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cl.selsalin.audiobook.ui.theme.Andalibro
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val COVER_WIDTH_PX = 360

@Composable
fun BookCover(
  title: String,
  coverFile: File?,
  modifier: Modifier = Modifier,
) {
  val coverShape = RoundedCornerShape(8)
  // Restarts whenever coverFile changes; the value stays null until decoding finishes, so the
  // generated cover shows meanwhile.
  val cover = produceState<ImageBitmap?>(initialValue = null, coverFile) {
    value = coverFile?.let { file ->
      withContext(Dispatchers.IO) {
        // Any decode error becomes null, which falls back to the generated cover.
        runCatching {
          // The first pass reads only the image dimensions into bounds, without allocating pixels.
          val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          BitmapFactory.decodeFile(file.path, bounds)
          val options = BitmapFactory.Options().apply {
            inSampleSize = coverSampleSize(bounds.outWidth, COVER_WIDTH_PX)
          }
          // decodeFile returns null for data it cannot decode, which also leads to the fallback.
          BitmapFactory.decodeFile(file.path, options)?.asImageBitmap()
        }.getOrNull()
      }
    }
  }.value

  val coverModifier = modifier
    .fillMaxWidth()
    .aspectRatio(2f / 3f)
    .clip(coverShape)

  if (cover != null) {
    Image(
      bitmap = cover,
      contentDescription = "Portada de $title",
      modifier = coverModifier,
      contentScale = ContentScale.Crop,
    )
  } else {
    val color = generatedCoverColor(title)
    val cleanTitle = title.trim().ifEmpty { "Sin título" }

    Box(
      modifier = coverModifier
        .background(color)
        .padding(8.dp),
      contentAlignment = Alignment.BottomStart,
    ) {
      Text(
        text = cleanTitle,
        color = generatedCoverTextColor(color),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        maxLines = 4,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}

private val COVER_COLORS = listOf(
  Andalibro.Petroleo,
  Andalibro.Naranjo,
  Andalibro.PetroleoClaro,
  Andalibro.OcreOscuro,
)

fun generatedCoverColor(title: String): Color {
  val colorIndex =
    Math.abs(title.hashCode() % COVER_COLORS.size)
  return COVER_COLORS[colorIndex]
}

fun generatedCoverTextColor(background: Color): Color =
  if (background == Andalibro.Naranjo) Andalibro.TextoOscuro else Andalibro.Crema

/**
 * Doubles the sample size while the reduced width would still reach targetWidth. Width 1500 with
 * target 360 gives 2 (750), then 4 (375), then stops since 187 is too small, returning 4. Widths
 * below twice the target return 1.
 */
fun coverSampleSize(width: Int, targetWidth: Int): Int {
  var sampleSize = 1
  while (width / (sampleSize * 2) >= targetWidth) {
    sampleSize *= 2
  }
  return sampleSize
}
