/*
 * Tests the data layer against the stub server under Robolectric: the sections and movies view
 * models, the licence repository and the update check. The view model tests build a model, then
 * use waitFor to run the main looper until its flows settle, because viewModelScope resumes there.
 * The failure cases stop the stub server and start it again in finally, so later tests find it
 * running.
 */
package com.zalvatro.btv12.data

import android.app.Application
import android.os.Looper
import com.zalvatro.btv12.data.model.UpdateInfo
import com.zalvatro.btv12.data.repository.LicenseRepository
import com.zalvatro.btv12.data.repository.MoviesRepository
import com.zalvatro.btv12.data.repository.UpdateRepository
import com.zalvatro.btv12.ui.viewmodel.MoviesViewModel
import com.zalvatro.btv12.ui.viewmodel.SectionsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        // Starts the stub server before each test.
        StubServer.start()
        app = RuntimeEnvironment.getApplication()
    }

    /** Runs the main looper (where viewModelScope resumes) until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // The wait gives up after 10 s. idleFor moves Robolectric's clock forward and runs due
        // main-looper tasks, and the sleep gives real time to work running on other threads.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun loaded(model: MoviesViewModel): MoviesViewModel {
        // Asks for data or an error as well as !isLoading, so the wait does not end on a model
        // that has no result yet. This covers both success and failure.
        waitFor { !model.isLoading.value && (model.categories.value.isNotEmpty() || model.error.value != null) }
        return model
    }

    @Test
    fun sectionsLoadFromServer() {
        val model = SectionsViewModel(app)
        waitFor { model.sections.value.isNotEmpty() }
        // Checks the order as delivered, not sorted: tipo 6 comes before 5.
        assertEquals(listOf(0, 1, 2, 3, 4, 6, 5), model.sections.value.map { it.tipo })
        assertEquals("movies.php?lista=infantil", model.sections.value.first { it.name == "Infantil" }.api)
        assertNull(model.error.value)
    }

    @Test
    fun standardLoadFillsCategoriesAndUpdateTime() {
        val model = loaded(MoviesViewModel(app))
        assertEquals(listOf("Estrenos", "Acción", "Drama y Comedia"), model.categories.value.map { it.nombre })
        assertNotNull(model.lastUpdateTime.value)
        assertFalse(model.isDirectApi.value)
    }

    @Test
    fun directLoadGivesTheSectionsOwnList() {
        // A model given an api path loads that section's own list. Such a load has no update time
        // and sets isDirectApi.
        val model = loaded(MoviesViewModel(app, "movies.php?lista=infantil"))
        assertEquals(listOf("Animadas", "Familiares"), model.categories.value.map { it.nombre })
        assertTrue(model.isDirectApi.value)
        assertNull(model.lastUpdateTime.value)
    }

    @Test
    fun forceRefreshFetchesAgain() {
        val model = loaded(MoviesViewModel(app))
        val first = model.lastUpdateTime.value!!
        // Leaves a gap so the refreshed lastUpdateTime can be strictly greater than the first one.
        Thread.sleep(5)
        model.forceRefresh()
        waitFor { (model.lastUpdateTime.value ?: 0L) > first && !model.isLoading.value }
        assertEquals(3, model.categories.value.size)
    }

    @Test
    fun clearCacheEmptiesCategoriesAndUpdateTime() {
        val model = loaded(MoviesViewModel(app))
        model.clearCache()
        waitFor { model.categories.value.isEmpty() }
        assertNull(model.lastUpdateTime.value)
        // The cache itself is gone too, not only the view model's copy.
        assertNull(MoviesRepository(app).getLastUpdateTime())
    }

    @Test
    fun retryLoadsAfterAFailure() {
        // The server is down while the model is built, so its first load fails. finally restarts
        // the server even if loaded times out.
        StubServer.stop()
        val model = try {
            loaded(MoviesViewModel(app))
        } finally {
            StubServer.start()
        }
        assertNotNull(model.error.value)
        assertTrue(model.categories.value.isEmpty())
        model.retry()
        waitFor { model.categories.value.isNotEmpty() }
        assertNull(model.error.value)
    }

    @Test
    fun licenceIsRefusedAndKeptWithAStableId() {
        val id = LicenseRepository(app).getUniqueId()
        // runBlocking because checkLicense suspends.
        val response = runBlocking { LicenseRepository(app).checkLicense() }
        assertEquals("inactive", response.status)
        // A new repository instance must read back the same id and the saved licence data.
        val restarted = LicenseRepository(app)
        assertEquals(id, restarted.getUniqueId())
        assertEquals("inactive", restarted.getCurrentLicenseData()?.status)
        assertEquals(id, restarted.getCurrentLicenseData()?.id)
    }

    @Test
    fun insertCodeIsRecordedForTheDevice() {
        val repository = LicenseRepository(app)
        val response = runBlocking { repository.insertCode("K7P2Q") }
        assertEquals("success", response.status)
        // The stub server records each code it receives under the device id.
        assertEquals("K7P2Q", StubServer.codes[repository.getUniqueId()])
    }

    @Test
    fun updateOfferedOnlyWhenNewer() {
        val repository = UpdateRepository(app)
        assertEquals("1.2", repository.getCurrentVersion())
        val info = runBlocking { repository.checkForUpdates() }
        assertEquals("1.3", info?.version)
        assertTrue(repository.isUpdateAvailable(info!!))
        // The version is compared part by part as numbers: 1.10 is newer than 1.2, although a
        // plain string comparison would say otherwise.
        assertTrue(repository.isUpdateAvailable(UpdateInfo("1.10", info.apkUrl)))
        assertFalse(repository.isUpdateAvailable(UpdateInfo("1.2", info.apkUrl)))
        // Here 1.1 is below 1.2, so the extra .9 cannot make the version newer.
        assertFalse(repository.isUpdateAvailable(UpdateInfo("1.1.9", info.apkUrl)))
        StubServer.stop()
        try {
            // When the server cannot be reached, the check returns null instead of throwing.
            assertNull(runBlocking { repository.checkForUpdates() })
        } finally {
            StubServer.start()
        }
    }
}
