/*
 * The three formats a Book's format field can hold.
 */
package cl.selsalin.audiobook.core.model

enum class BookFormat { EPUB, PDF, TXT }
