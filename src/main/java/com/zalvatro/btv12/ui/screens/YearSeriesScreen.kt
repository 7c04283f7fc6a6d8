/*
 * Regroups every series from the given categories by release year and lets the user move through
 * the years with a remote, keyboard or taps. The year list is derived once per allCategories
 * value. After that, selectedIndex drives the highlighted row, the scroll position and the preview
 * card. Opening a year replaces the whole screen with SeriesCategoryGridScreen, showing a category
 * built on the fly; the grid's back action clears that state so the list returns. State declared
 * before the early return keeps the selection and scroll position while the grid is shown.
 */
package com.zalvatro.btv12.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvatro.btv12.data.model.Movie
import com.zalvatro.btv12.data.model.SeriesCategory

import kotlinx.coroutines.launch

/**
 * Titles are deduplicated across all categories by trimmed, upper-cased titulo_latino, keeping the
 * first occurrence, so "Dark " and "dark" count once. Each remaining series is filed under its
 * anio parsed as an integer, and anything unparseable or outside 1900..2030 goes to year 0.
 */
@Composable
fun YearSeriesScreen(
    allCategories: List<SeriesCategory>,
    onBackClick: () -> Unit
) {
    // This is an index into yearCategories and starts on the most recent year.
    var selectedIndex by remember { mutableStateOf(0) }
    // Navegación para abrir la lista de series de un año específico
    var showYearSeries by remember { mutableStateOf(false) }
    // onItemSelected sets this together with showYearSeries, and the grid's back action clears
    // both; the grid shows only while both are set.
    var selectedYearCategory by remember { mutableStateOf<YearSeriesCategory?>(null) }

    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // Derivar categorías por año a partir de todas las categorías
    val yearCategories = remember(allCategories) {
        // Extraer todas las series de las categorías originales, sin títulos repetidos
        val allSeries = allCategories.flatMap { it.contenido }.distinctBy { it.titulo_latino.trim().uppercase() }
        
        // Agrupar por año
        val seriesByYear = allSeries.groupBy { series ->
            // Extraer el año del campo anio
            series.anio.trim().toIntOrNull()?.takeIf { it in 1900..2030 } ?: 0
        }
        
        // Crear YearSeriesCategory para cada año que tenga series
        seriesByYear.mapNotNull { (year, series) ->
            if (year >= 1900 && series.isNotEmpty()) {
                // Each kept year becomes one row, with its series sorted by titulo_latino as
                // written, so the order is case-sensitive and untrimmed; an anio of " 2015 " lands
                // in row "2015".
                YearSeriesCategory(year.toString(), series.sortedBy { it.titulo_latino })
            } else {
                // The year-0 bucket fails the 1900 check and is dropped, so series whose anio is
                // missing or out of range, such as "2035" or "n/a", never appear here.
                null
            }
        }.sortedByDescending { it.year.toInt() } // Ordenar por año descendente (más reciente primero)
    }

    // Without force, a tap on a row other than the selected one only moves the highlight, and a
    // tap on the already selected row opens it; force skips the first step. With row 0 selected,
    // tapping row 2 sets selectedIndex to 2, and tapping row 2 again opens that year's grid.
    fun onItemSelected(index: Int, force: Boolean = false) {
        if (selectedIndex != index && !force) {
            selectedIndex = index
            return
        }

        // Guards against an index past the end, which can happen if yearCategories is recomputed
        // shorter while selectedIndex keeps its old value.
        if (index < yearCategories.size) {
            selectedYearCategory = yearCategories[index]
            showYearSeries = true
        }
    }

    // Restarts on every selectedIndex change, from keys or taps, so the highlighted row scrolls
    // into view; the scroll runs in the screen's coroutine scope rather than the effect's.
    LaunchedEffect(selectedIndex) {
        coroutineScope.launch {
            listState.animateScrollToItem(selectedIndex)
        }
    }

    // Mostrar pantalla de series de un año específico
    if (showYearSeries && selectedYearCategory != null) {
        // A delegated state property cannot be smart-cast after the null check, hence the
        // assertion.
        val yearCat = selectedYearCategory!!
        // Year "2015" gives cve "year_2015" and nombre "Series Año 2015", with that year's sorted
        // series as content.
        val tempCategory = SeriesCategory(
            cve = "year_${yearCat.year}",
            nombre = "Series Año ${yearCat.year}",
            contenido = yearCat.series
        )
        SeriesCategoryGridScreen(
            category = tempCategory,
            onBackClick = {
                showYearSeries = false
                selectedYearCategory = null
            }
        )
        // Returning here leaves the list, its key handler and the focus effect out of composition
        // until back is pressed in the grid.
        return
    }

    // The Box must hold focus for its key handler to receive remote or keyboard events, so focus
    // is requested each time the list is shown.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Rebuilt only when yearCategories or onBackClick change; selectedIndex is read through its
    // state delegate on each event, so the handler sees the current selection.
    val keyHandler = remember(yearCategories, onBackClick) {
        { event: KeyEvent ->
            when (event.type) {
                // Only key-down events are acted on and consumed; other event types return false
                // and pass on.
                KeyEventType.KeyDown -> {
                    when (event.key) {
                        Key.DirectionDown, Key.S -> {
                            // Movement clamps at the ends: with 5 years the index stops at 4, and
                            // with no years size - 1 is -1, so nothing changes.
                            if (selectedIndex < yearCategories.size - 1) selectedIndex++
                            true
                        }
                        Key.DirectionUp, Key.W -> {
                            if (selectedIndex > 0) selectedIndex--
                            true
                        }
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                            // force opens the highlighted year directly, with no select-first
                            // step.
                            onItemSelected(selectedIndex, force = true)
                            true
                        }
                        Key.Back, Key.Escape -> {
                            // Returning true stops the back key from propagating further.
                            onBackClick()
                            true
                        }
                        else -> false
                    }
                }
                else -> false
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent(keyHandler)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            BannerHeaderWithBack(title = "Series Por Año", onBackClick = onBackClick)

            // Empty when no series has an anio that parses to a year from 1900 to 2030, including
            // when allCategories is empty.
            if (yearCategories.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("No hay series disponibles", fontSize = 24.sp)
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(vertical = 30.dp)
                ) {
                    // Lista de años (Izquierda)
                    LazyColumn(
                        modifier = Modifier
                            .weight(0.4f)
                            .fillMaxHeight()
                            .padding(start = 120.dp, end = 40.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Taps go through onItemSelected without force, so a row needs one tap to
                        // highlight and a second to open.
                        itemsIndexed(yearCategories) { index, yearCat ->
                            YearListItem(
                                year = yearCat.year,
                                count = yearCat.series.size,
                                isSelected = selectedIndex == index,
                                onClick = { onItemSelected(index) }
                            )
                        }
                    }

                    // Preview seleccionada (Derecha)
                    Box(
                        modifier = Modifier
                            .weight(0.6f)
                            .fillMaxHeight()
                            .padding(end = 40.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // selectedIndex is not reset when yearCategories is recomputed, so this
                        // check keeps an old index from reading past the end.
                        if (selectedIndex < yearCategories.size) {
                            val selectedYearCat = yearCategories[selectedIndex]
                            
                            if (selectedYearCat.series.isNotEmpty()) {
                                // random() runs during composition, so the poster shown can change
                                // whenever this part recomposes, such as after each move of the
                                // selection.
                                val randomSeries = selectedYearCat.series.random()
                                // Only the chosen series' poster is filled in, as the fourth
                                // argument; every other field is an empty string, 0 or an empty
                                // list.
                                val fakeMovie = Movie(
                                    "", "", "", randomSeries.poster, "", "", "", "",
                                    "", "", "", 0, "", "", emptyList()
                                )

                                // Clicking the preview opens the highlighted year at once, using
                                // force.
                                YearPreviewCard(
                                    year = selectedYearCat.year,
                                    randomMovie = fakeMovie,
                                    onClick = { onItemSelected(selectedIndex, force = true) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
