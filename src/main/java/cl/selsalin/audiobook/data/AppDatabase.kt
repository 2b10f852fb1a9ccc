package cl.selsalin.audiobook.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Base de datos local (Room).
 */
@Database(
    entities = [BookEntity::class, ChapterEntity::class, ProgressEntity::class, BookmarkEntity::class],
    version = 2,
    exportSchema = false,
)
@TypeConverters(BookKindConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun bookDao(): BookDao
    abstract fun progressDao(): ProgressDao
    abstract fun bookmarkDao(): BookmarkDao

    companion object {
        /**
         * 1 → 2: añade la columna opcional de "última escucha" a los libros. Migración
         * aditiva (no destructiva) para no perder los datos existentes.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable with no default, so existing rows read NULL. It must stay
                // nullable for Room's schema check to accept the entity.
                db.execSQL("ALTER TABLE books ADD COLUMN lastListenedAt INTEGER")
            }
        }

        /**
         * A version 1 file can only be opened through MIGRATION_1_2. Without it, Room fails on
         * upgrade instead of recreating the tables.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "audiobook.db",
            ).addMigrations(MIGRATION_1_2).build()
    }
}
