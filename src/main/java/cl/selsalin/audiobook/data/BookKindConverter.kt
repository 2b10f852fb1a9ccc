package cl.selsalin.audiobook.data

import androidx.room.TypeConverter
import cl.selsalin.audiobook.core.model.BookFormat

/** Stores a [BookFormat] by its constant name. */
class BookKindConverter {
    @TypeConverter
    fun toName(format: BookFormat): String = format.name

    @TypeConverter
    fun toFormat(name: String): BookFormat = BookFormat.valueOf(name)
}
