package cl.selsalin.audiobook.importer

import android.content.Context
import cl.selsalin.audiobook.core.importer.DocumentImporter
import cl.selsalin.audiobook.core.importer.ImportError
import cl.selsalin.audiobook.core.importer.ImportResult
import cl.selsalin.audiobook.core.importer.ParsedBook
import cl.selsalin.audiobook.core.importer.ParsedChapter
import cl.selsalin.audiobook.core.importer.TextNormalizer
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.io.IOException

/**
 * PDF → un capítulo por sección (tabla de contenidos) o grupo de 10 páginas si no hay TOC.
 * Un PDF escaneado (sin capa de texto) se rechaza con [ImportError.ScannedPdf].
 */
class PdfImporter(context: Context) : DocumentImporter {

    init {
        PDFBoxResourceLoader.init(context.applicationContext)
    }

    override fun parse(file: File): ImportResult {
        return try {
            PDDocument.load(file).use { doc -> parse(doc) }
        } catch (_: InvalidPasswordException) {
            ImportResult.Failure(ImportError.DrmProtected)
        } catch (_: IOException) {
            ImportResult.Failure(ImportError.Corrupt)
        }
    }

    private fun parse(doc: PDDocument): ImportResult {
        val pageCount = doc.numberOfPages
        if (pageCount == 0) return ImportResult.Failure(ImportError.Empty)

        // Texto por página (1-based). Se rechaza como escaneado por total de caracteres
        // bajo el total de páginas, no por páginas vacías sueltas.
        val stripper = PDFTextStripper()
        val pages = (1..pageCount).map { page ->
            stripper.startPage = page
            stripper.endPage = page
            stripper.getText(doc)
        }
        // The check is on the whole document. A 20-page file needs at least 1000 trimmed
        // characters in total.
        if (pages.sumOf { it.trim().length } < pageCount * MIN_CHARS_PER_PAGE) {
            return ImportResult.Failure(ImportError.ScannedPdf)
        }

        // Fallback for a 25-page file gives starts 1, 11 and 21, the last titled "Páginas 21–25".
        val starts = outlineStarts(doc).ifEmpty {
            // Sin outline: un capítulo por grupo de 10 páginas.
            (1..pageCount step PAGES_PER_CHUNK).map { p ->
                p to "Páginas $p–${(p + PAGES_PER_CHUNK - 1).coerceAtMost(pageCount)}"
            }
        }

        // Texto antes del primer capítulo del outline (portada, prefacio): no se pierde,
        // queda bajo un capítulo "Inicio".
        val withIntro = if (starts.first().first > 1) {
            listOf(1 to "Inicio") + starts
        } else {
            starts
        }

        val chapters = withIntro.mapIndexedNotNull { index, (startPage, title) ->
            val endPage = (withIntro.getOrNull(index + 1)?.first ?: (pageCount + 1)) - 1
            // subList's end index is exclusive, so indices startPage-1 until endPage give 1-based
            // pages startPage through endPage.
            val raw = pages.subList(startPage - 1, endPage).joinToString("\n\n")
            val normalized = TextNormalizer.normalize(raw)
            // Chapters whose text normalizes to empty are dropped. If all are dropped, the import
            // fails as Empty.
            if (normalized.isEmpty()) null
            else ParsedChapter(title = title, text = normalized, pdfStartPage = startPage)
        }
        if (chapters.isEmpty()) return ImportResult.Failure(ImportError.Empty)

        val info = doc.documentInformation
        // Idioma del Catalog (/Lang), no del PDInformation.
        val language = doc.documentCatalog.language?.trim()?.takeIf { it.isNotEmpty() }
        return ImportResult.Success(
            ParsedBook(
                title = info?.title?.trim()?.takeIf { it.isNotEmpty() },
                author = info?.author?.trim()?.takeIf { it.isNotEmpty() },
                language = language,
                cover = null,
                chapters = chapters,
            ),
        )
    }

    /** Inicios de capítulo desde el outline, como (página 1-based, título), orden por página. */
    private fun outlineStarts(doc: PDDocument): List<Pair<Int, String>> {
        val root = doc.documentCatalog.documentOutline ?: return emptyList()
        return root.children()
            .mapNotNull { item ->
                val page = runCatching { item.findDestinationPage(doc) }.getOrNull() ?: return@mapNotNull null
                // indexOf gives -1 when the page is not in this document's page tree, and that
                // entry is skipped.
                val index = doc.pages.indexOf(page)
                val title = item.title?.trim().orEmpty()
                if (index < 0 || title.isEmpty()) null else (index + 1) to title
            }
            .sortedBy { it.first }
            .distinctBy { it.first }
    }

    private companion object {
        const val PAGES_PER_CHUNK = 10
        const val MIN_CHARS_PER_PAGE = 50
    }
}
