/*
 * Reads an EPUB archive into a ParsedBook. META-INF/container.xml locates the OPF package, whose
 * manifest maps ids to archive paths and whose spine orders the XHTML files to read. Titles and
 * fragment anchors come from the EPUB 3 nav document, or from the NCX file when the nav yields no
 * entries. Each spine file is split at its anchors into chapters of normalized text, while cover
 * and metadata are optional extras.
 */
package cl.selsalin.audiobook.importer

import cl.selsalin.audiobook.core.importer.DocumentImporter
import cl.selsalin.audiobook.core.importer.ImportError
import cl.selsalin.audiobook.core.importer.ImportResult
import cl.selsalin.audiobook.core.importer.ParsedBook
import cl.selsalin.audiobook.core.importer.ParsedChapter
import cl.selsalin.audiobook.core.importer.TextNormalizer
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.jsoup.parser.Parser
import org.jsoup.select.NodeTraversor
import org.jsoup.select.NodeVisitor
import java.io.File
import java.net.URLDecoder
import java.util.zip.ZipFile

/**
 * Imports EPUB files by reading the OPF package document. Elements are matched by their local
 * name, with or without a namespace prefix.
 *
 * A CipherReference to any non-font resource is treated as DRM and aborts the import.
 */
class EpubImporter : DocumentImporter {

    /**
     * Any exception from opening the zip or from the private parse, such as a malformed archive or
     * an I/O error, becomes Corrupt; use closes the zip either way.
     */
    override fun parse(file: File): ImportResult = try {
        ZipFile(file).use(::parse)
    } catch (_: Exception) {
        ImportResult.Failure(ImportError.Corrupt)
    }

    private fun parse(zip: ZipFile): ImportResult {
        // The DRM check runs before the container is read, so an encrypted book reports
        // DrmProtected even when its container is also unreadable.
        if (hasDrm(zip)) return ImportResult.Failure(ImportError.DrmProtected)

        val container = zip.xml("META-INF/container.xml")
            ?: return ImportResult.Failure(ImportError.Corrupt)
        // Only the first rootfile is used; a missing or blank full-path makes the book Corrupt.
        val opfPath = container.byLocal("rootfile").firstOrNull()?.attr("full-path")
            ?.takeIf(String::isNotBlank)
            ?: return ImportResult.Failure(ImportError.Corrupt)
        val opf = zip.xml(opfPath) ?: return ImportResult.Failure(ImportError.Corrupt)
        // For example "OEBPS/content.opf" gives "OEBPS", while a root-level "content.opf" gives an
        // empty directory, so hrefs resolve from the archive root.
        val opfDir = opfPath.substringBeforeLast('/', "")

        // When ids repeat, toMap keeps the last item with that id.
        val manifest = opf.byLocal("item").mapNotNull { item ->
            item.attr("id") to Item(
                path = resolve(opfDir, item.attr("href")),
                mediaType = item.attr("media-type"),
                properties = item.attr("properties").split(' ').filter(String::isNotBlank),
            )
        }.toMap()

        val spine = opf.byLocal("spine").firstOrNull()
        // Itemrefs are taken in document order; an idref with no manifest item is dropped.
        val spinePaths = opf.byLocal("itemref").mapNotNull { manifest[it.attr("idref")]?.path }
        // navEntries returns null when there is no nav item, no readable nav element or no titled
        // link. The NCX is then chosen by the spine's toc attribute, else by media type, and
        // without either the TOC is empty and chapters get numbered titles.
        val toc = navEntries(zip, manifest.values)
            ?: ncxEntries(zip, manifest[spine?.attr("toc")] ?: manifest.values.firstOrNull {
                it.mediaType == "application/x-dtbncx+xml"
            })
        val chapters = mutableListOf<ParsedChapter>()

        for (resourcePath in spinePaths) {
            // A spine path with no archive entry is skipped.
            val html = zip.text(resourcePath) ?: continue
            val fileEntries = toc.filter { it.path == resourcePath }
            // Prefer the entry that points at the whole file, without a fragment.
            val fileTitle = fileEntries.firstOrNull { it.fragment == null }?.title
                ?: fileEntries.firstOrNull()?.title
            // distinctBy keeps the first title when the TOC lists the same fragment twice.
            val anchorToTitle = fileEntries
                .mapNotNull { entry -> entry.fragment?.let { it to entry.title } }
                .distinctBy { it.first }
                .toMap()
            // The leading segment uses the file title, which may come from a fragment entry when
            // no whole-file entry exists. Otherwise it uses "Capítulo N", where N counts chapters
            // already kept; for example, the third kept chapter becomes "Capítulo 3". Segments
            // that normalize to empty are dropped and consume no number.
            for ((anchor, raw) in splitAtAnchors(parseXhtml(html), anchorToTitle)) {
                val clean = TextNormalizer.normalize(raw)
                if (clean.isNotEmpty()) {
                    chapters += ParsedChapter(
                        title = anchor ?: fileTitle ?: "Capítulo ${chapters.size + 1}",
                        text = clean,
                    )
                }
            }
        }

        if (chapters.isEmpty()) return ImportResult.Failure(ImportError.Empty)

        // The EPUB 2 cover meta names a manifest id; otherwise the first item with the EPUB 3
        // cover-image property is used, and a path missing from the archive leaves cover null.
        val coverId = opf.byLocal("meta").firstOrNull { it.attr("name") == "cover" }?.attr("content")
        val coverPath = (coverId?.let(manifest::get)
            ?: manifest.values.firstOrNull { "cover-image" in it.properties })?.path
        val coverBytes = coverPath?.let { zip.bytes(it) }

        return ImportResult.Success(
            ParsedBook(
                title = opf.parseMeta("title"),
                author = opf.parseMeta("creator"),
                language = opf.parseMeta("language"),
                cover = coverBytes,
                chapters = chapters,
            ),
        )
    }

    /**
     * Takes the first element with that local name anywhere in the OPF, such as dc:title; blank
     * text yields null.
     */
    private fun Document.parseMeta(name: String): String? =
        byLocal(name).firstOrNull()?.text()?.trim()?.takeIf(String::isNotEmpty)

    private fun hasDrm(zip: ZipFile): Boolean {
        val encryption = zip.xml("META-INF/encryption.xml") ?: return false
        // Encrypted font resources alone are not treated as DRM.
        return encryption.byLocal("CipherReference").any { reference ->
            reference.attr("URI").substringAfterLast('.').lowercase() !in FONT_EXTENSIONS
        }
    }

    private fun navEntries(zip: ZipFile, manifest: Collection<Item>): List<TocEntry>? {
        val navPath = manifest.firstOrNull { "nav" in it.properties }?.path ?: return null
        val navHtml = zip.text(navPath) ?: return null
        val document = parseXhtml(navHtml)
        // Prefers a nav whose epub:type is exactly "toc", falling back to the first nav element.
        val toc = document.select("nav").firstOrNull { it.attr("epub:type") == "toc" }
            ?: document.selectFirst("nav")
            ?: return null
        val navDir = navPath.substringBeforeLast('/', "")
        // Hrefs resolve against the nav file's directory; an empty result returns null so the NCX
        // fallback applies.
        return toc.select("a[href]").mapNotNull { anchor ->
            entry(navDir, anchor.attr("href"), anchor.text())
        }.ifEmpty { null }
    }

    private fun ncxEntries(zip: ZipFile, ncxItem: Item?): List<TocEntry> {
        val ncx = ncxItem?.let { zip.xml(it.path) } ?: return emptyList()
        val ncxDir = ncxItem.path.substringBeforeLast('/', "")
        // byLocal searches all descendants, so nested navPoints are included, giving a flat list
        // in document order.
        return ncx.byLocal("navPoint").mapNotNull { point ->
            val src = point.byLocal("content").firstOrNull()?.attr("src") ?: return@mapNotNull null
            val title = point.byLocal("text").firstOrNull()?.text().orEmpty()
            entry(ncxDir, src, title)
        }
    }

    private fun entry(dir: String, href: String, rawTitle: String): TocEntry? {
        val title = rawTitle.trim()
        if (title.isEmpty()) return null
        // "ch1.xhtml#sec2" yields the resolved path plus fragment "sec2"; a missing or empty
        // fragment becomes null. The fragment is not URL-decoded.
        return TocEntry(resolve(dir, href), href.substringAfter('#', "").ifEmpty { null }, title)
    }

    /** A table-of-contents entry: the target file, an optional fragment and its title. */
    private class TocEntry(val path: String, val fragment: String?, val title: String)

    /**
     * Breaks a spine item into chapters at the fragment anchors listed in the table of contents.
     * Each anchor's title labels the text up to the next anchor; content before the first anchor
     * has no title and keeps the caller's file-level title.
     */
    private fun splitAtAnchors(
        document: Document,
        anchorToTitle: Map<String, String>,
    ): List<Pair<String?, String>> {
        val body = document.body() ?: return emptyList()
        /**
         * Starts with an untitled leading segment; current is the builder that flushed lines go
         * into.
         */
        val segments = mutableListOf<Pair<String?, StringBuilder>>(null to StringBuilder())
        var current = segments.first().second
        var line = StringBuilder()
        /**
         * An id splits the text only once, even if it appears on several elements.
         */
        val done = mutableSetOf<String>()

        /**
         * Collapses whitespace and separates paragraphs in a segment with a blank line.
         */
        fun breakLine() {
            val text = WHITESPACE.replace(line, " ").trim()
            if (text.isNotEmpty()) {
                if (current.isNotEmpty()) current.append("\n\n")
                current.append(text)
            }
            line = StringBuilder()
        }

        NodeTraversor.traverse(object : NodeVisitor {
            override fun head(node: Node, depth: Int) {
                when (node) {
                    is TextNode -> line.append(node.wholeText)
                    is Element -> {
                        // Blocks flush on both entry and exit, so inline text around a nested
                        // block stays in its own paragraph; br flushes only on entry.
                        if (node.tagName() in BLOCKS || node.tagName() == "br") breakLine()
                        node.id().let { id ->
                            if (id.isNotEmpty() && id in anchorToTitle && done.add(id)) {
                                // Pending text is flushed first so it stays with the preceding
                                // segment, not the anchor's.
                                breakLine()
                                segments += anchorToTitle.getValue(id) to StringBuilder()
                                current = segments.last().second
                            }
                        }
                    }
                }
            }

            override fun tail(node: Node, depth: Int) {
                if (node is Element && node.tagName() in BLOCKS) breakLine()
            }
        }, body)
        /**
         * Flushes trailing text after the last element.
         */
        breakLine()

        return segments.map { (title, text) -> title to text.toString() }
    }

    /**
     * Self-closing raw-text tags such as <title/> are removed because the HTML parser treats them
     * as open tags and would swallow the following markup as text.
     */
    private fun parseXhtml(html: String): Document = Jsoup.parse(
        SELF_CLOSING_RAW.replace(html, ""),
    )

    private class Item(val path: String, val mediaType: String, val properties: List<String>)

    private companion object {
        val WHITESPACE = Regex("""\s+""")
        val SELF_CLOSING_RAW = Regex("""<(title|script|style|textarea)(\s[^>]*)?/>""", RegexOption.IGNORE_CASE)
        val BLOCKS = setOf("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "blockquote", "section")
        val FONT_EXTENSIONS = setOf("ttf", "otf", "woff", "woff2")

        fun resolve(baseDir: String, href: String): String {
            // "+" is escaped to "%2B" so URLDecoder keeps it literal. For example, base
            // "OEBPS/text" and "../img/a%20b+c.png#x" resolve to "OEBPS/img/a b+c.png".
            val decoded = URLDecoder.decode(href.substringBefore('#').replace("+", "%2B"), "UTF-8")
            val parts = ArrayDeque<String>()
            for (segment in ((if (baseDir.isEmpty()) "" else "$baseDir/") + decoded).split('/')) {
                when (segment) {
                    "", "." -> Unit
                    ".." -> if (parts.isNotEmpty()) parts.removeLast()
                    else -> parts.addLast(segment)
                }
            }
            return parts.joinToString("/")
        }

        // Returns null for a missing entry; the whole entry is read into memory.
        fun ZipFile.bytes(path: String): ByteArray? =
            getEntry(path)?.let { entry -> getInputStream(entry).use { it.readBytes() } }

        // Content is always decoded as UTF-8, whatever encoding the file declares.
        fun ZipFile.text(path: String): String? = bytes(path)?.toString(Charsets.UTF_8)

        fun ZipFile.xml(path: String): Document? =
            text(path)?.let { Jsoup.parse(it, "", Parser.xmlParser()) }

        // Compares the name after the first colon, ignoring case, so "dc:title", "DC:Title" and
        // "title" all match; allElements includes the receiver itself.
        fun Element.byLocal(name: String): List<Element> =
            allElements.filter { it.tagName().substringAfter(':').equals(name, ignoreCase = true) }
    }
}
