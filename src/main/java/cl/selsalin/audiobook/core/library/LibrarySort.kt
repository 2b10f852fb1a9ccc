/*
 * Sort orders accepted by LibraryQuery.apply: by recency, title or author.
 */
package cl.selsalin.audiobook.core.library

enum class LibrarySort { RECENT, TITLE, AUTHOR }
