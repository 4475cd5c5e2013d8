package com.fenbevio.terminal.data

import androidx.test.core.app.ApplicationProvider
import com.fenbevio.terminal.model.StoreRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun settingsSurviveANewRepository() = runBlocking {
        val store = StoreRecord("s1", "Merkez (5003)", "5003", "641", "m@x", "pw", "7")
        SettingsRepository(context).update {
            it.copy(stores = listOf(store), activeStoreId = "s1", selectedStoreIds = listOf("s1"), uploadKey = "k", liveQuery = true)
        }
        val read = SettingsRepository(context).current()
        assertEquals(listOf(store), read.stores)
        assertEquals("s1", read.activeStore()?.id)
        assertEquals(listOf("s1"), read.selectedStoreIds)
        assertEquals("k", read.uploadKey)
        assertEquals(true, read.liveQuery)
    }
}
