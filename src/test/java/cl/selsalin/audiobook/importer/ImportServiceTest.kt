/*
 * Robolectric tests that import in-memory TXT, EPUB and PDF bytes through the app container's
 * import service and check what gets stored. Helpers build the inputs without files: zip writes
 * archive entries, epub wraps a fixed package around a given table of contents, and pdf draws one
 * line per page with an optional outline. imported requires an Imported outcome, then reads back
 * the book, each chapter's title paired with its saved text, and the raw chapter rows. Failures
 * and duplicates are checked by comparing whole outcome values.
 */
package cl.selsalin.audiobook.importer

import androidx.test.core.app.ApplicationProvider
import cl.selsalin.audiobook.AudiobookApp
import cl.selsalin.audiobook.core.importer.ImportError
import cl.selsalin.audiobook.core.model.Book
import cl.selsalin.audiobook.core.model.Chapter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportServiceTest {
    /**
     * Each test instance reads the single application's container, so books imported by earlier
     * tests may already be stored.
     */
    private val c = ApplicationProvider.getApplicationContext<AudiobookApp>().container

    init { // la limpieza de arranque borra carpetas tmp-: que no pise las importaciones
        // Joining an already finished thread returns at once, so this only blocks while such a
        // thread is still running.
        Thread.getAllStackTraces().keys.filter { it.name == "cleanup-books" }.forEach { it.join() }
    }

    /**
     * runBlocking keeps the suspending import on the test thread until it returns its outcome.
     */
    private fun importBytes(bytes: ByteArray, name: String) =
        runBlocking { c.importService.`import`(bytes.inputStream(), name, 1L) }

    private fun failed(error: ImportError) = ImportOutcome.Failed(error)

    /** Importa y devuelve el libro y sus capítulos como título a texto guardado. */
    private fun imported(bytes: ByteArray, name: String): Triple<Book, List<Pair<String, String>>, List<Chapter>> =
        runBlocking {
            // The cast throws if the import failed, so the test fails right here.
            val id = (importBytes(bytes, name) as ImportOutcome.Imported).bookId
            val chapters = c.books.chapters(id)
            Triple(c.books.get(id)!!, chapters.map { it.title to c.chapterText(it)!! }, chapters)
        }

    @Test
    fun txtChaptersFromHeadingsAndDuplicate() {
        // Expect "no-" plus a newline to rejoin as "noche", single newlines to become spaces, tabs
        // and space runs to collapse, three newlines to give one paragraph break, and the text
        // before the first heading to become "Inicio".
        val txt = "Prefacio breve.\n\nCapítulo 1\nEra una no-\nche larga\ny fría.\n\n\n  Otro \t párrafo.\n" +
            "CAPÍTULO II: Final\nFin.\n"
        val (book, chapters) = imported(txt.toByteArray(), "mi_libro.txt")
        // The title comes from the file name: "mi_libro.txt" drops its extension and turns the
        // underscore into a space.
        assertEquals("mi libro", book.title)
        assertEquals(
            listOf(
                "Inicio" to "Prefacio breve.",
                "Capítulo 1" to "Era una noche larga y fría.\n\nOtro párrafo.",
                "CAPÍTULO II: Final" to "Fin.",
            ),
            chapters,
        )
        // The same bytes under a different name still give AlreadyExists with the first book's id.
        assertEquals(ImportOutcome.AlreadyExists(book.id), importBytes(txt.toByteArray(), "otro.txt"))
    }

    @Test
    fun txtWithoutHeadingsEncodingsAndFailures() {
        // 40 copies of a 50-character sentence, trimmed, give 1,999 characters, so 12 paragraphs
        // total about 24,000 characters and must split into exactly two parts at a paragraph
        // boundary.
        val para = "Una frase de relleno para el texto sin capítulos. ".repeat(40).trim()
        val parts = imported(List(12) { para }.joinToString("\n\n").toByteArray(), "largo.txt").second
        assertEquals(listOf("Parte 1", "Parte 2"), parts.map { it.first })
        assertEquals(para, parts[1].second.substringBefore("\n\n"))
        // In windows-1252, "ó" is a single byte that is not valid UTF-8, so the text decodes
        // correctly only if that fallback is used.
        val cp1252 = "Canción de cuna.".toByteArray(charset("windows-1252"))
        assertEquals(listOf("Parte 1" to "Canción de cuna."), imported(cp1252, "a.txt").second)
        // The leading byte order mark must not reach the chapter text.
        assertEquals(listOf("Parte 1" to "Hola."), imported("\uFEFFHola.".toByteArray(), "b.txt").second)
        assertEquals(failed(ImportError.Empty), importBytes(" \n\n \n".toByteArray(), "vacio.txt"))
        // The zero bytes must make this content unsupported despite the .txt name.
        assertEquals(failed(ImportError.UnsupportedFormat), importBytes(byteArrayOf(1, 0, 2, 0, -1), "x.txt"))
    }

    /**
     * Byte arrays are written as they are and anything else as its string's bytes; closing the zip
     * stream in use finishes the archive before out is read.
     */
    private fun zip(vararg entries: Pair<String, Any>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            for ((name, data) in entries) {
                z.putNextEntry(ZipEntry(name))
                z.write(data as? ByteArray ?: data.toString().toByteArray())
            }
        }
    }.toByteArray()

    /**
     * The manifest gets toc spliced in; the cover comes from the meta "cover" entry, and the "+"
     * in one file name must be kept literally when resolving hrefs.
     */
    private fun epub(toc: String, vararg extra: Pair<String, Any>) = zip(
        "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""",
        "OEBPS/content.opf" to """<package><metadata><dc:title>Cien años</dc:title><dc:creator>Gabriel García</dc:creator>
            <dc:language>es</dc:language><meta name="cover" content="img"/></metadata><manifest>$toc
            <item id="img" href="img/tapa.jpg"/><item id="c1" href="text/uno.xhtml"/><item id="c2" href="text/dos+b.xhtml"/>
            </manifest><spine toc="ncx"><itemref idref="c1"/><itemref idref="c2"/></spine></package>""",
        "OEBPS/img/tapa.jpg" to byteArrayOf(1, 2, 3),
        "OEBPS/text/uno.xhtml" to "<html><head><title/></head><body><h1>Uno</h1><p>Primer<br/>párrafo.</p></body></html>",
        "OEBPS/text/dos+b.xhtml" to
            """<html><body><h2 id="s1">Dos</h2><p>Texto dos.</p><h2 id="s2">Tres</h2><div>Texto tres.</div></body></html>""",
        *extra,
    )

    @Test
    fun epubMetadataNavChaptersAndCover() {
        // The landmarks nav comes first and must be ignored; the toc hrefs are relative to nav/,
        // and their fragments s1 and s2 split the second file at its h2 headings.
        val nav = """<html><body><nav epub:type="landmarks"><a href="../text/uno.xhtml">Portada</a></nav>
            <nav epub:type="toc"><ol><li><a href="../text/uno.xhtml">Uno</a></li><li><a href="../text/dos+b.xhtml#s1">Dos</a>
            </li><li><a href="../text/dos+b.xhtml#s2">Tres</a></li></ol></nav></body></html>"""
        val (book, chapters) = imported(
            epub("""<item id="nav" href="nav/nav.xhtml" properties="scripted nav"/>""", "OEBPS/nav/nav.xhtml" to nav),
            "libro.epub",
        )
        assertEquals(listOf("Cien años", "Gabriel García", "es"), listOf(book.title, book.author, book.language))
        // Headings stay as the first paragraph, br splits a paragraph, and a div counts as its own
        // paragraph.
        assertEquals(
            listOf("Uno" to "Uno\n\nPrimer\n\npárrafo.", "Dos" to "Dos\n\nTexto dos.", "Tres" to "Tres\n\nTexto tres."),
            chapters,
        )
        assertArrayEquals(byteArrayOf(1, 2, 3), c.storage.file(book.coverPath!!).readBytes())
    }

    @Test
    fun epubNcxFontEncryptionDrmAndCorrupt() {
        // src paths are relative to toc.ncx; no navPoint targets s2, so "Tres" gets no chapter of
        // its own.
        val ncx = "OEBPS/toc.ncx" to """<ncx><navMap><navPoint><navLabel><text>Capítulo uno</text></navLabel>
            <content src="text/uno.xhtml"/></navPoint><navPoint><navLabel><text>Capítulo dos</text></navLabel>
            <content src="text/dos+b.xhtml#s1"/></navPoint></navMap></ncx>"""
        val item = """<item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>"""
        fun encrypted(uri: String) = "META-INF/encryption.xml" to
            """<encryption><EncryptedData><CipherData><CipherReference URI="$uri"/></CipherData></EncryptedData></encryption>"""
        // Encryption listed only for a font, with an upper-case extension, still imports, while
        // encryption of a text file below gives DrmProtected.
        val (_, chapters) = imported(epub(item, ncx, encrypted("OEBPS/fonts/a.OTF")), "ncx.epub")
        assertEquals(listOf("Capítulo uno", "Capítulo dos"), chapters.map { it.first })
        assertEquals(failed(ImportError.DrmProtected), importBytes(epub(item, ncx, encrypted("OEBPS/text/uno.xhtml")), "drm.epub"))
        // A zip signature followed by junk must give Corrupt.
        assertEquals(failed(ImportError.Corrupt), importBytes("PK\u0003\u0004 roto".toByteArray(), "roto.epub"))
    }

    /**
     * Each '#' becomes its 1-based page number, and outline keys are 1-based pages.
     */
    private fun pdf(pages: Int, text: String, outline: Map<Int, String> = emptyMap()): ByteArray = PDDocument().use { doc ->
        for (n in 1..pages) {
            val page = PDPage().also(doc::addPage)
            PDPageContentStream(doc, page).use {
                it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 700f)
                it.showText(text.replace("#", "$n")); it.endText()
            }
        }
        if (outline.isNotEmpty()) doc.documentCatalog.documentOutline = PDDocumentOutline().apply {
            outline.forEach { (p, t) -> addLast(PDOutlineItem().apply { title = t; setDestination(doc.getPage(p - 1)) }) }
        }
        ByteArrayOutputStream().also(doc::save).toByteArray()
    }

    @Test
    fun pdfChaptersByOutlineOrTenPagesAndScanned() {
        val text = "Pagina # con texto suficiente para superar el minimo por pagina."
        // Page 1 lies before the first outline entry, so it becomes "Inicio", giving start pages
        // 1, 2 and 3.
        val (_, chapters, rows) = imported(pdf(3, text, mapOf(2 to "Primera", 3 to "Segunda")), "a.pdf")
        assertEquals(listOf("Inicio", "Primera", "Segunda"), chapters.map { it.first })
        assertEquals(text.replace("#", "2"), chapters[1].second)
        assertEquals(listOf(1, 2, 3), rows.map { it.pdfStartPage })
        // Without an outline, 12 pages group by ten into 1–10 and 11–12.
        val groups = imported(pdf(12, text), "b.pdf").second.map { it.first }
        assertEquals(listOf("Páginas 1–10", "Páginas 11–12"), groups)
        // "1 x" and "2 x" are too short per page, so the PDF counts as scanned.
        assertEquals(failed(ImportError.ScannedPdf), importBytes(pdf(2, "# x"), "c.pdf"))
    }
}
