/*
 * Builds the book screen. It collects state from the reader and player view models, then shows
 * either the reading pane or the listening pane according to the mode. Around that content sit a
 * drawer of chapters and bookmarks, a top bar that switches modes, bottom controls, and modal
 * sheets for typography, speed, sleep timer and actions on a tapped position. Each sheet or menu
 * is shown while its own remembered flag is set, and each one clears that flag when it is
 * dismissed. User actions go back to the view models as direct calls. Side effects tint the system
 * bars, flush progress on stop and turn narration errors and messages into snackbars.
 */
package cl.selsalin.audiobook.ui.book

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cl.selsalin.audiobook.core.speech.NarrationError
import cl.selsalin.audiobook.core.speech.SleepTimer
import cl.selsalin.audiobook.ui.player.PlayerUiState
import cl.selsalin.audiobook.ui.player.PlayerViewModel
import cl.selsalin.audiobook.ui.reader.BookMode
import cl.selsalin.audiobook.ui.reader.ReaderUiState
import cl.selsalin.audiobook.ui.reader.ReaderViewModel
import cl.selsalin.audiobook.ui.rememberNotificationPermissionRequest
import cl.selsalin.audiobook.ui.theme.Andalibro
import java.io.File
import kotlinx.coroutines.launch

/** Best-effort Activity lookup from a (possibly wrapped) Compose Context. */
private fun Context.findActivity(): Activity? {
  var ctx = this
  while (ctx !is Activity) {
    // A context that is neither an Activity nor a ContextWrapper ends the search with null.
    // Otherwise the search steps one level down to its baseContext.
    ctx = (ctx as? ContextWrapper)?.baseContext ?: return null
  }
  // The loop only exits when ctx is an Activity, so the smart cast holds here.
  return ctx
}

/** Etiqueta del temporizador de sueño para la barra inferior. */
fun sleepLabel(p: PlayerUiState): String =
  when (val t = p.narration.sleep) {
    SleepTimer.Off -> "⏱ Off"
    is SleepTimer.Minutes -> "⏱ ${p.sleepRemainingMin ?: t.minutes} min"
    SleepTimer.EndOfChapter -> "⏱ Fin cap."
  }

/**
 * coverFile is passed straight to ListenPane. onBack serves both the back arrow and the error
 * screen's button. onOpenOther receives the bookId of the other book that is currently playing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookScreen(
  vm: ReaderViewModel,
  player: PlayerViewModel,
  coverFile: (String) -> File,
  onBack: () -> Unit,
  onOpenOther: (String) -> Unit,
) {
  val state by vm.state.collectAsStateWithLifecycle()
  val p by player.state.collectAsStateWithLifecycle()
  val drawer = rememberDrawerState(DrawerValue.Closed)
  val scope = rememberCoroutineScope()
  val listState = rememberLazyListState()
  val snackbar = remember { SnackbarHostState() }
  val ctx = LocalContext.current
  val requestNotifications = rememberNotificationPermissionRequest()
  var tab by remember { mutableStateOf(DrawerTab.CHAPTERS) }
  var selected by remember { mutableStateOf<Int?>(null) } // posición elegida en ReadPane; abre el sheet de acciones
  var showType by remember { mutableStateOf(false) }
  var showSpeed by remember { mutableStateOf(false) }
  var showSleep by remember { mutableStateOf(false) }
  var moreMenu by remember { mutableStateOf(false) }
  // Many later branches depend on this flag: the bar colors, the top bar actions, the Índice chip,
  // the choice of pane and the system bar tint.
  val listening = state.mode == BookMode.ESCUCHAR

  // En Escuchar los iconos de las barras del sistema quedan claros sobre el fondo oscuro
  // de la escena. Al salir se restaura el valor anterior, no se fija a false.
  val view = LocalView.current
  // The effect is keyed on listening, so every mode change first runs onDispose and then re-runs
  // this block. Entering listening captures true and forces false. Leaving restores true, and the
  // new run captures that restored value without changing it.
  DisposableEffect(listening) {
    val activity = view.context.findActivity()
    val window = activity?.window
    // When no Activity is found, the controller is null and both the setup and the disposal do
    // nothing.
    val insetsController = window?.let { WindowCompat.getInsetsController(it, view) }
    val prevStatus = insetsController?.isAppearanceLightStatusBars
    val prevNav = insetsController?.isAppearanceLightNavigationBars
    if (listening && insetsController != null) {
      insetsController.isAppearanceLightStatusBars = false
      insetsController.isAppearanceLightNavigationBars = false
    }
    onDispose {
      if (insetsController != null) {
        if (prevStatus != null) insetsController.isAppearanceLightStatusBars = prevStatus
        if (prevNav != null) insetsController.isAppearanceLightNavigationBars = prevNav
      }
    }
  }

  // guarda el progreso en ON_STOP
  LifecycleEventEffect(Lifecycle.Event.ON_STOP) { vm.flushProgress() }

  // Back con el drawer abierto cierra el drawer en vez de salir de la pantalla.
  val open = drawer.isOpen
  // The handler is enabled only while the drawer is open. When the drawer is closed, back presses
  // fall through to other handlers, such as the screen's navigation.
  BackHandler(open) { scope.launch { drawer.close() } }

  // Voz ausente/colgada: avisar con acción "Ajustes de voz" que abre los ajustes de TTS (best-effort).
  LaunchedEffect(state.narrationError) {
    val msg =
      when (state.narrationError) {
        null -> return@LaunchedEffect
        NarrationError.EngineUnavailable -> "No hay una voz instalada."
        NarrationError.TooManyErrors -> "La voz falló varias veces. Se pausó la narración."
      }
    val action =
      if (state.narrationError == NarrationError.EngineUnavailable) "Ajustes de voz" else null
    // This call suspends until the snackbar is dismissed or its action is tapped. If
    // narrationError changes first, the coroutine is cancelled and no settings screen opens.
    val res = snackbar.showSnackbar(msg, actionLabel = action)
    if (res == SnackbarResult.ActionPerformed) {
      // runCatching absorbs a failed launch, such as when no activity resolves the intent action.
      runCatching {
        ctx.startActivity(
          Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      }
    }
  }

  // onMessageShown runs only after the snackbar finishes. If state.message changes while a
  // snackbar is showing, the effect is cancelled before that call, and the new message is handled
  // instead.
  LaunchedEffect(state.message) {
    state.message?.let {
      snackbar.showSnackbar(it)
      vm.onMessageShown()
    }
  }

  // The error screen returns early, after the effects above are registered. The drawer, the
  // scaffold and every sheet are then skipped, while the progress flush and the snackbar effects
  // stay active.
  if (state.error != null) {
    Column(
      Modifier.fillMaxSize().padding(32.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(state.error!!, style = MaterialTheme.typography.titleMedium)
      Button(onClick = onBack, modifier = Modifier.padding(top = 16.dp)) { Text("Volver") }
    }
    return
  }

  // Listening mode uses fixed theme colors instead of the color scheme, and the same fg/bg pair is
  // passed to the top bar, the scaffold and the chip.
  val fg = if (listening) Andalibro.Crema else MaterialTheme.colorScheme.onBackground
  val bg = if (listening) Andalibro.Petroleo else MaterialTheme.colorScheme.background

  ModalNavigationDrawer(
    drawerState = drawer,
    drawerContent = {
      BookDrawer(state, vm, tab, { tab = it }, drawer.isOpen) { scope.launch { drawer.close() } }
    },
  ) {
    Scaffold(
      containerColor = bg,
      snackbarHost = { SnackbarHost(snackbar) },
      topBar = {
        TopAppBar(
          title = {
            SingleChoiceSegmentedButtonRow {
              // The index and the entry count let itemShape round only the outer ends of the row.
              // LEER is labelled "Leer" and every other entry "Escuchar".
              BookMode.entries.forEachIndexed { i, m ->
                SegmentedButton(
                  selected = state.mode == m,
                  onClick = { vm.setMode(m) },
                  shape = SegmentedButtonDefaults.itemShape(i, BookMode.entries.size),
                  icon = {},
                  label = { Text(if (m == BookMode.LEER) "Leer" else "Escuchar") },
                )
              }
            }
          },
          navigationIcon = {
            IconButton(onClick = onBack) {
              Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
            }
          },
          actions = {
            if (!listening) {
              // Reading mode shows the typography button. Listening mode hides it and offers the
              // drawer through an overflow menu instead, because the Índice chip below is absent
              // in that mode.
              TextButton(
                onClick = { showType = true },
                modifier = Modifier.semantics { contentDescription = "Tamaño de letra" },
              ) {
                Text("Aa", color = fg)
              }
            } else {
              Box {
                IconButton(onClick = { moreMenu = true }) {
                  Icon(Icons.Filled.MoreVert, contentDescription = "Más opciones")
                }
                // The menu closes itself before it opens the drawer, so it is not left expanded
                // behind the drawer.
                DropdownMenu(expanded = moreMenu, onDismissRequest = { moreMenu = false }) {
                  DropdownMenuItem(
                    text = { Text("Índice y marcadores") },
                    onClick = {
                      moreMenu = false
                      scope.launch { drawer.open() }
                    },
                  )
                }
              }
            }
          },
          colors =
            TopAppBarDefaults.topAppBarColors(
              containerColor = bg,
              titleContentColor = fg,
              navigationIconContentColor = fg,
              actionIconContentColor = fg,
            ),
        )
      },
      bottomBar = {
        BookControls(
          state.chapterFraction,
          state.narrating,
          state.hasNarration,
          p.settings.rate,
          sleepLabel(p),
          {
            // Notification permission is requested before playback toggles, on the same tap.
            requestNotifications()
            vm.playPause()
          },
          vm::skipSegment,
          vm::skipChapter,
          { showSpeed = true },
          { showSleep = true },
          if (listening) null
          else {
            {
              // This chip slot is filled only while reading. In listening mode null is passed and
              // the menu at the top opens the drawer.
              AssistChip(
                onClick = { scope.launch { drawer.open() } },
                label = { Text("Índice") },
                modifier = Modifier.semantics { contentDescription = "Índice y marcadores" },
                colors = AssistChipDefaults.assistChipColors(labelColor = fg),
              )
            }
          },
          listening,
          state.hasNarration,
        )
      },
    ) { inner ->
      Column(
        Modifier.fillMaxSize().padding(inner),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // This banner appears only when state reports another book playing. Tapping it hands that
        // book's id to onOpenOther.
        state.otherPlaying?.let { other ->
          Text(
            "Sonando: ${other.title}  ›",
            color = Andalibro.TextoOscuro,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier =
              Modifier.fillMaxWidth()
                .background(Andalibro.Sol)
                .clickable { onOpenOther(other.bookId) }
                .padding(horizontal = 16.dp, vertical = 8.dp),
          )
        }
        // weight(1f) gives the pane all height left below the optional banner.
        Box(Modifier.weight(1f)) {
          if (listening) {
            ListenPane(state, coverFile)
          } else {
            // A tapped offset becomes selected, and a non-null selected value opens the actions
            // sheet below.
            ReadPane(state, vm, listState) { offset -> selected = offset }
          }
        }
      }
    }
  }

  // Bottom sheet de acciones sobre la posición seleccionada.
  selected?.let { pos ->
    ModalBottomSheet(onDismissRequest = { selected = null }) {
      // Both actions clear selected after they call the view model. That closes the sheet, just as
      // a dismiss does.
      TextButton(
        onClick = {
          requestNotifications()
          vm.narrateFrom(pos)
          selected = null
        },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
      ) {
        Text("Leer desde aquí")
      }
      TextButton(
        onClick = {
          vm.addBookmark(pos)
          selected = null
        },
        modifier = Modifier.fillMaxWidth().padding(16.dp),
      ) {
        Text("Agregar marcador")
      }
    }
  }

  if (showType) {
    ModalBottomSheet(onDismissRequest = { showType = false }) {
      // Each change is sent straight to setSettings, and the sheet stays open until it is
      // dismissed.
      TypographyControls(state.settings, { vm.setSettings(it) })
    }
  }

  if (showSpeed) {
    // The rate is applied on each change without closing the sheet. Only the dismiss lambda clears
    // showSpeed.
    SpeedSheet(p.settings.rate, player::setRate) { showSpeed = false }
  }

  if (showSleep) {
    // Picking a timer closes the sheet in the same step, unlike the speed sheet.
    SleepSheet(
      p.narration.sleep,
      {
        player.setSleepTimer(it)
        showSleep = false
      },
    ) { showSleep = false }
  }
}

/**
 * Renders a chip for Off, for 15, 30 and 60 minutes, and for end of chapter. A chip is highlighted
 * when current equals the value that chip would send. A timer of, for example, 45 minutes
 * highlights none of the chips.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun SleepSheet(
  current: SleepTimer,
  onTimer: (SleepTimer) -> Unit,
  onDismiss: () -> Unit,
) {
  ModalBottomSheet(onDismissRequest = onDismiss) {
    Column(Modifier.padding(horizontal = 24.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      Text("Temporizador", style = MaterialTheme.typography.titleMedium)
      FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
          selected = current == SleepTimer.Off,
          onClick = { onTimer(SleepTimer.Off) },
          label = { Text("Off") },
        )
        for (min in listOf(15, 30, 60)) {
          FilterChip(
            selected = current == SleepTimer.Minutes(min),
            onClick = { onTimer(SleepTimer.Minutes(min)) },
            label = { Text("$min min") },
          )
        }
        FilterChip(
          selected = current == SleepTimer.EndOfChapter,
          onClick = { onTimer(SleepTimer.EndOfChapter) },
          label = { Text("Fin de capítulo") },
        )
      }
    }
  }
}

/**
 * open drives the scroll-to-current-chapter effect, and close is handed to each row so that
 * picking an item can shut the drawer.
 */
@Composable
private fun BookDrawer(
  state: ReaderUiState,
  vm: ReaderViewModel,
  tab: DrawerTab,
  onTab: (DrawerTab) -> Unit,
  open: Boolean,
  close: () -> Unit,
) {
  ModalDrawerSheet {
    Text(
      state.title,
      style = MaterialTheme.typography.titleMedium,
      maxLines = 2,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.padding(16.dp),
    )
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
      modifier = Modifier.padding(horizontal = 8.dp),
    ) {
      // Any entry other than CHAPTERS is labelled as bookmarks with the current count. The active
      // tab is marked only by bold weight.
      DrawerTab.entries.forEach { entry ->
        TextButton(onClick = { onTab(entry) }) {
          Text(
            when (entry) {
              DrawerTab.CHAPTERS -> "Capítulos"
              else -> "Marcadores (${state.bookmarks.size})"
            },
            fontWeight = if (tab == entry) FontWeight.Bold else FontWeight.Normal,
          )
        }
      }
    }
    HorizontalDivider()
    when (tab) {
      DrawerTab.CHAPTERS -> {
        // key = el índice del capítulo, único dentro de la lista.
        val chapterList = rememberLazyListState()
        // Al abrir el drawer se lleva la lista al capítulo actual.
        LaunchedEffect(open) {
          if (open) {
            // The search finds the list position of the current chapter, which can differ from
            // chapter.index. With indexes [0, 2, 5] and chapterIndex 5, i is 2. When no chapter
            // matches, i is -1 and no scroll happens.
            val i = state.chapters.indexOfFirst { it.index == state.chapterIndex }
            if (i >= 0) chapterList.scrollToItem(i)
          }
        }
        // chapterList is remembered inside this branch, so switching tabs discards it. Coming back
        // to chapters while the drawer is open re-runs the effect and scrolls again.
        LazyColumn(state = chapterList) {
          items(state.chapters, key = { it.index }) { chapter ->
            ChapterItem(chapter, state, vm, close)
          }
        }
      }
      DrawerTab.BOOKMARKS ->
        LazyColumn {
          // An empty list adds no rows from items, so this placeholder is the only row shown.
          // Bookmark ids must be unique, because LazyColumn rejects duplicate keys.
          if (state.bookmarks.isEmpty()) item { Text("Sin marcadores", Modifier.padding(16.dp)) }
          items(state.bookmarks, key = { it.id }) { bookmark ->
            BookmarkItem(bookmark, vm, close, state)
          }
        }
    }
  }
}
