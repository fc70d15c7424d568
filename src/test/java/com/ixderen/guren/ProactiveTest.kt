/*
 * Exercises the proactive-message path against the files kept in the backend's data directory.
 * Each test writes proactive.json and push.json, and ProactiveNotifier, ProactiveService,
 * ProactiveScheduler and ProactiveReceiver turn them into proactive_chat notifications, toasts,
 * alarms and service starts. skills.json maps a slug to the name used as the notification title.
 * Time is driven through the main looper, so polls, periodic collections and delayed calls fire
 * only when the test advances the clock. The Thread.sleep pauses give background work real time
 * while the looper clock stays where it is.
 */
package com.ixderen.guren

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
// The notifier reads the host's clock, which stands still between looper steps, as a fast device's does within one poll.
@Config(instrumentedPackages = ["com.ixderen.guren.ProactiveNotifier"])
class ProactiveTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var data: File
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun up() {
        // Backend.up returns the directory the backend reads, and each test writes its queue files
        // there before any collection is triggered.
        data = Backend.up(app)
        File(data, "skills.json").writeText("""{"lin": {"name": "Lin"}}""")
    }

    /**
     * Only notifications on proactive_chat count, which leaves out the service's own foreground
     * notification on another channel.
     */
    private fun chats(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.filter { it.channelId == "proactive_chat" }

    /**
     * Sorting makes the assertions independent of the order in which notifications were posted.
     */
    private fun texts() = chats().map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.sorted()

    @Test
    fun thePollerNotifiesEachNewMessageOnceFromTenSecondsOnEveryTwoMinutes() {
        File(data, "proactive.json").writeText("""[{"slug": "lin", "content": "在吗", "epoch_ms": 1000}]""")
        val notifier = ProactiveNotifier(app)
        notifier.start()
        // At 9 s of looper time the first poll is not yet due. The real-time pause followed by
        // idle shows that nothing was posted early.
        looper.idleFor(Duration.ofSeconds(9))
        Thread.sleep(300)
        looper.idle()
        assertTrue(chats().isEmpty())
        // The tenth second runs the first poll. It posts one notification titled with the skill's
        // name and showing the message as its text, plus a tap intent that opens MainActivity with
        // the slug in open_agent_slug.
        looper.idleFor(Duration.ofSeconds(1))
        Backend.idleUntil { chats().size == 1 && ShadowToast.getTextOfLatestToast() != null }
        val shown = chats().single()
        assertEquals("Lin", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("在吗", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("lin", tap.getStringExtra("open_agent_slug"))
        assertEquals("[新消息] Lin：在吗", ShadowToast.getTextOfLatestToast())

        // The backend hands out the same msg_id again beside two new ones: only the new ones show,
        // each in its own notification although both are posted in the same millisecond.
        File(data, "proactive.json").writeText("""[{"slug": "lin", "content": "在吗", "epoch_ms": 1000},
            {"slug": "lin", "content": "晚安", "epoch_ms": 2000}, {"slug": "lin", "content": "好梦", "epoch_ms": 2001}]""")
        // Two more minutes of looper time run the next poll.
        looper.idleFor(Duration.ofSeconds(120))
        Backend.idleUntil { chats().size == 3 && ShadowToast.showedToast("[新消息] Lin：好梦") }
        // The expected list is in sorted order, not arrival order.
        assertEquals(listOf("在吗", "好梦", "晚安"), texts())

        // After stop, four minutes span two polling intervals, and the new message is still not
        // shown.
        notifier.stop()
        File(data, "proactive.json").writeText("""[{"slug": "lin", "content": "早", "epoch_ms": 3000}]""")
        looper.idleFor(Duration.ofSeconds(240))
        Thread.sleep(300)
        looper.idle()
        assertEquals(3, chats().size)
    }

    @Test
    fun tappingANotificationHandsTheCharacterToThePage() {
        // showNotification is called directly here, and its content intent is replayed below as a
        // tap.
        ProactiveNotifier(app).showNotification("Lin", "在吗", "lin")
        val tap = shadowOf(chats().single().contentIntent).savedIntent
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val activity = controller.get()
        // The slug reaches __openAgent only after the page reports finished and the looper has
        // advanced 1350 ms.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "http://127.0.0.1:5177/")
        looper.idleFor(Duration.ofMillis(1350))
        assertEquals("window.__openAgent && window.__openAgent(\"lin\")", shadowOf(activity.webView).lastEvaluatedJavascript)

        // A new intent delivered to the running activity replaces the slug and reaches the page
        // without another onPageFinished.
        controller.newIntent(Intent(tap).putExtra("open_agent_slug", "mei"))
        looper.idle()
        assertEquals("window.__openAgent && window.__openAgent(\"mei\")", shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun theForegroundServiceCollectsBothQueuesAtStartOnRequestAndEveryFiveMinutes() {
        // Of the three entries, only the first has both a slug and content. The entry with empty
        // content and the entry with an empty slug are not shown.
        File(data, "proactive.json").writeText(
            """[{"slug": "lin", "content": "在吗", "epoch_ms": 1000}, {"slug": "lin", "content": "", "epoch_ms": 1000},
                {"slug": "", "content": "无主", "epoch_ms": 1000}]""")
        // create alone puts the service in the foreground on proactive_service and sets isRunning,
        // which PermissionChecker reports as the enabled foreground entry.
        val controller = Robolectric.buildService(ProactiveService::class.java,
            Intent(ProactiveService.ACTION_START)).create()
        assertTrue(ProactiveService.isRunning)
        assertTrue(PermissionChecker.check(app).single { it.type == "foreground" }.enabled)
        assertEquals("proactive_service", shadowOf(controller.get()).lastForegroundNotification.channelId)

        // The start command triggers the first collection. The test waits for its toast before
        // reading the notifications.
        controller.startCommand(0, 1)
        Backend.idleUntil { ShadowToast.showedToast("[新消息] 在吗") }
        assertEquals(listOf("在吗"), texts())

        // The start's collect empties the push queue; the test's own push comes after that.
        Backend.idleUntil { File(data, "push.json").let { it.isFile && it.readText() == "[]" } }
        File(data, "push.json").writeText(
            """[{"slug": "lin", "title": "Lin", "content": "早"}, {"slug": "", "title": "x", "content": "丢"}]""")
        looper.idleFor(Duration.ofMillis(5))
        // ACTION_COLLECT triggers an immediate collection, and the push entry's content is shown
        // as text. The entry with an empty slug adds no toast, as the final count of three shows.
        controller.withIntent(Intent(ProactiveService.ACTION_COLLECT)).startCommand(0, 2)
        Backend.idleUntil { texts().contains("早") }

        File(data, "proactive.json").writeText("""[{"slug": "lin", "content": "午安", "epoch_ms": 2000}]""")
        // Five minutes of looper time reach the service's periodic collection, which picks up the
        // rewritten proactive.json.
        looper.idleFor(Duration.ofMinutes(5))
        Backend.idleUntil { ShadowToast.showedToast("[新消息] 午安") }
        assertTrue(texts().contains("午安"))
        // Three toasts in all: one each from the start collection, the requested collection and
        // the periodic collection.
        assertEquals(3, ShadowToast.shownToastCount())

        // destroy clears isRunning.
        controller.destroy()
        assertFalse(ProactiveService.isRunning)
    }

    @Test
    fun alarmsComeFromTheBackendAndTheReceiverTriggersCollections() {
        File(data, "proactive.json").writeText(
            """[{"slug": "lin", "content": "晚安", "epoch_ms": 4102444800000}, {"slug": "", "content": "x", "epoch_ms": 4102444800000}]""")
        // start runs on its own thread and the test joins that thread, so every alarm is set
        // before the alarms are read.
        Thread { ProactiveScheduler.start(app) }.apply { start(); join() }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun scheduled(action: String) = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }

        // Only the entry with a slug gets a PROACTIVE_TASK alarm, set for its epoch_ms. The
        // request code is the slug's hashCode % 900 + 3000: "lin" hashes to 107153, 107153 % 900 =
        // 53, giving 3053. Because Kotlin's % keeps the sign, the code falls within 2101..3899.
        val task = scheduled("com.ixderen.guren.PROACTIVE_TASK").single()
        assertEquals(4102444800000, task.triggerAtTime)
        assertEquals("lin".hashCode() % 900 + 3000, shadowOf(task.operation).requestCode)
        // A separate PROACTIVE_CHECK alarm targets ProactiveReceiver.
        val check = scheduled("com.ixderen.guren.PROACTIVE_CHECK").single()
        assertEquals(ProactiveReceiver::class.java.name, shadowOf(check.operation).savedIntent.component!!.className)

        // Either alarm action, delivered to the receiver, starts ProactiveService with
        // ACTION_COLLECT.
        app.sendBroadcast(Intent(app, ProactiveReceiver::class.java).setAction("com.ixderen.guren.PROACTIVE_TASK"))
        looper.idle()
        assertEquals(ProactiveService.ACTION_COLLECT, shadowOf(app).nextStartedService.action)

        // cancelAll removes both kinds of alarm.
        ProactiveScheduler.cancelAll(app)
        assertTrue(scheduled("com.ixderen.guren.PROACTIVE_CHECK").isEmpty())
        assertTrue(scheduled("com.ixderen.guren.PROACTIVE_TASK").isEmpty())
        app.sendBroadcast(Intent(app, ProactiveReceiver::class.java).setAction("com.ixderen.guren.PROACTIVE_CHECK"))
        looper.idle()
        assertEquals(ProactiveService.ACTION_COLLECT, shadowOf(app).nextStartedService.action)
        // A CHECK broadcast delivered after cancelAll sets exactly one new CHECK alarm, so the
        // periodic check schedules itself again.
        Backend.idleUntil { scheduled("com.ixderen.guren.PROACTIVE_CHECK").size == 1 }
    }
}
