package com.ixderen.guren

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs in a JVM of its own (see the POM), where nothing has started the backend. */
@RunWith(RobolectricTestRunner::class)
class BackendDownTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun withTheBackendDownThePollPostsNothingAndOnlyTheCheckAlarmIsSet() {
        assertFalse(ServerManager.isServerUp())
        ProactiveNotifier(app).start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())

        ProactiveScheduler.start(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(listOf("com.ixderen.guren.PROACTIVE_CHECK"), alarms.map { shadowOf(it.operation).savedIntent.action })
    }
}
