/*
 * Enumerates the two drawer tabs, one for chapters and one for bookmarks.
 */
package cl.selsalin.audiobook.ui.book

internal enum class DrawerTab { CHAPTERS, BOOKMARKS }
