/*
 * Builds the app's Compose navigation graph with four destinations: library, a book route carrying
 * an id and an optional mode, settings, and help. Each destination creates its ViewModel through a
 * factory that pulls shared stores, the narrator and the app scope from the AppContainer. Library
 * actions navigate to the book route in read or listen mode, and the book screen either pops back
 * or opens another book on top of the library. A LaunchedEffect keyed on openNowPlaying jumps to
 * the book that is currently narrating. A helper opens the TTS voice installer, or the system TTS
 * settings if the installer can't be opened.
 */
package cl.selsalin.audiobook.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import cl.selsalin.audiobook.AppContainer
import cl.selsalin.audiobook.tts.GOOGLE_TTS
import cl.selsalin.audiobook.ui.book.BookScreen
import cl.selsalin.audiobook.ui.book.bookRoute
import cl.selsalin.audiobook.ui.book.nowPlayingRoute
import cl.selsalin.audiobook.ui.book.parseBookMode
import cl.selsalin.audiobook.ui.help.HelpScreen
import cl.selsalin.audiobook.ui.library.LibraryScreen
import cl.selsalin.audiobook.ui.library.LibraryViewModel
import cl.selsalin.audiobook.ui.player.PlayerViewModel
import cl.selsalin.audiobook.ui.reader.BookMode
import cl.selsalin.audiobook.ui.reader.ReaderViewModel
import cl.selsalin.audiobook.ui.settings.SettingsScreen
import cl.selsalin.audiobook.ui.settings.SettingsViewModel

@Composable
fun AppNavigation(container: AppContainer, openNowPlaying: Int = 0) {
    // The controller is remembered across recompositions, and every navigation lambda below closes
    // over this same instance.
    val nav = rememberNavController()
    // Solo actúa con un valor distinto de 0: navega a lo que está sonando
    // cuando nowPlayingRoute devuelve una ruta.
    LaunchedEffect(openNowPlaying) {
        if (openNowPlaying == 0) return@LaunchedEffect
        // Ruta actual; la de libro se reconstruye con su modo.
        val current = nav.currentBackStackEntry?.let { entry ->
            val route = entry.destination.route
            // destination.route holds the pattern "book/{id}?mode={mode}", not the concrete path,
            // so the concrete route is rebuilt from the entry's arguments before nowPlayingRoute
            // compares it.
            if (route?.startsWith("book/") == true) {
                bookRoute(
                    entry.arguments?.getString("id") ?: "",
                    parseBookMode(entry.arguments?.getString("mode")),
                )
            } else {
                route
            }
        }
        // A null result from nowPlayingRoute means nothing is navigated. popUpTo("library") drops
        // every entry above the library without removing the library itself, and launchSingleTop
        // stops a duplicate entry when that route is already on top.
        nowPlayingRoute(
            openNowPlaying = true,
            nowPlayingBookId = container.narrator.nowPlaying.value?.bookId,
            currentRoute = current,
        )?.let { route -> nav.navigate(route) { popUpTo("library"); launchSingleTop = true } }
    }
    // Solo el applicationContext llega al NavHost (factory de Library y
    // descarga de voces).
    val appContext = LocalContext.current.applicationContext
    // Library is the start destination, so it always sits at the bottom of the back stack, and the
    // popUpTo("library") calls depend on that.
    NavHost(navController = nav, startDestination = "library") {
        composable("library") {
            // The ViewModel is scoped to this back stack entry, so the initializer runs only when
            // the entry has no LibraryViewModel yet. Recompositions reuse the existing instance
            // and its wired dependencies.
            val vm: LibraryViewModel = viewModel(
                factory = viewModelFactory {
                    initializer {
                        LibraryViewModel(
                            books = container.books,
                            progress = container.progress,
                            chapterLengths = ChapterLengthsLoader(container),
                            importBook = BookImporter(container, appContext),
                            deleteBook = BookDeleter(container),
                            narrationRate = RateFlow(container.narrationSettings.settings),
                            narration = container.narrator,
                            voices = NarratorVoicesLoader(container.narrator),
                        )
                    }
                },
            )
            // Collection pauses while the lifecycle is below STARTED, so a backgrounded library
            // doesn't keep consuming state updates.
            val state by vm.state.collectAsStateWithLifecycle()
            LibraryScreen(
                state = state,
                coverFile = { book -> book.coverPath?.let { container.storage.file(it) } },
                onImport = LibraryImportHandler(vm),
                onOpenBook = { id -> nav.navigate(bookRoute(id, BookMode.LEER)) },
                // El libro se reclama en el ViewModel antes de navegar.
                onListenBook = { id ->
                    vm.onListen(id)
                    nav.navigate(bookRoute(id, BookMode.ESCUCHAR))
                },
                onSearch = LibrarySearchHandler(vm),
                onSort = LibrarySortHandler(vm),
                onDelete = LibraryDeleteHandler(vm),
                onCardPlayPause = CardPlayPauseHandler(vm),
                onCardSkip = CardSkipHandler(vm),
                onMessageShown = MessageShownHandler(vm),
                onMiniPlayerExpand = { id -> nav.navigate(bookRoute(id, BookMode.ESCUCHAR)) },
                onDownloadVoices = { openVoiceDownload(appContext) },
                onRefreshVoices = RefreshVoicesHandler(vm),
                onOpenSettings = { nav.navigate("settings") },
            )
        }
        // mode is a nullable query argument that defaults to null, so "book/{id}" with no mode
        // still matches. parseBookMode turns the string, or null, into a BookMode.
        composable(
            route = "book/{id}?mode={mode}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("mode") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
            ),
        ) { entry ->
            val id = entry.arguments?.getString("id").orEmpty()
            val mode = parseBookMode(entry.arguments?.getString("mode"))
            // id and mode are read only when this entry's ReaderViewModel is first created. Each
            // book entry, and so each book opened through navigate, gets its own reader instance.
            val readerVm: ReaderViewModel = viewModel(
                factory = viewModelFactory {
                    initializer {
                        ReaderViewModel(
                            bookId = id,
                            books = container.books,
                            progress = container.progress,
                            bookmarks = container.bookmarks,
                            settingsStore = container.readerSettings,
                            narration = container.narrator,
                            loadText = ChapterTextLoader(container),
                            clock = ViewModelClock(),
                            // Scope de aplicación: la sesión sobrevive a esta pantalla.
                            persistScope = container.appScope,
                            initialMode = mode,
                            narrationRate = RateFlow(container.narrationSettings.settings),
                        )
                    }
                },
            )
            // The player is built on the same container.narrator as the reader and the library, so
            // all three see one shared narration state.
            val playerVm: PlayerViewModel = viewModel(
                factory = viewModelFactory {
                    initializer {
                        PlayerViewModel(
                            narrator = container.narrator,
                            narrationSettings = container.narrationSettings,
                            clock = PlayerClock(),
                        )
                    }
                },
            )
            // coverFile resolves stored paths through container.storage, the same storage the
            // library screen uses for its covers.
            BookScreen(
                vm = readerVm,
                player = playerVm,
                coverFile = BookFileResolver(container.storage),
                onBack = { nav.popBackStack() },
                // Otro libro se abre en modo escucha sobre la biblioteca.
                onOpenOther = { other ->
                    nav.navigate(bookRoute(other, BookMode.ESCUCHAR)) {
                        // The pop keeps the library and removes the current book entry, so Back
                        // from the newly opened book returns to the library instead of the
                        // previous book.
                        popUpTo("library")
                    }
                },
            )
        }
        // The settings ViewModel gets the same narration and reader settings stores that the book
        // screen uses, so changes made here reach it through those stores.
        composable("settings") {
            val vm: SettingsViewModel = viewModel(
                factory = viewModelFactory {
                    initializer {
                        SettingsViewModel(
                            narrationSettings = container.narrationSettings,
                            readerSettings = container.readerSettings,
                            voices = VoicesLoader(container.narrator),
                            usedBytes = UsedBytesReader(container),
                            deleteAll = DeleteAllDataAction(container),
                        )
                    }
                },
            )
            SettingsScreen(
                viewModel = vm,
                onBack = { nav.popBackStack() },
                onOpenHelp = { nav.navigate("help") },
            )
        }
        // Help needs no ViewModel and only pops itself off the stack.
        composable("help") {
            HelpScreen(onBack = { nav.popBackStack() })
        }
    }
}

/**
 * Abre la instalación de voces del motor TTS de Google; si ninguna actividad
 * la atiende, abre la configuración TTS del sistema.
 */
private fun openVoiceDownload(context: Context) {
    // The intent is limited to the GOOGLE_TTS package. FLAG_ACTIVITY_NEW_TASK is required because
    // the caller passes the application context, which isn't an Activity.
    val install = Intent(
        android.speech.tts.TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA,
    )
        .setPackage(GOOGLE_TTS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // If no activity in that package handles ACTION_INSTALL_TTS_DATA, startActivity throws
    // ActivityNotFoundException, and the fallback below runs.
    try {
        context.startActivity(install)
    } catch (_: ActivityNotFoundException) {
        // Configuración TTS general; si también falla, se ignora.
        runCatching {
            // The fallback also needs NEW_TASK for the same application context. runCatching
            // catches any exception it throws, so the voice download button never crashes the app.
            context.startActivity(
                Intent("com.android.settings.TTS_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
