/*
 * Drives the home-screen widget through Robolectric's AppWidgetManager shadow. The test places
 * widgets, chooses a component for each through the activity's JavaScript bridge, and sends an
 * options-changed broadcast so that GurenWidgetProvider redraws. It then checks the rendered text
 * views and the centre pixel of the drawn image. Native graphics mode gives real bitmaps, so the
 * pixel colours are meaningful. Weather requests go out over https, and a JDK HttpServer on the
 * loopback address answers them with whatever status and body forecast holds at that moment, so
 * tests set forecast before triggering an update.
 */
package com.ixderen.guren

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Recomputed on every use from the application's AppWidgetManager.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var bridge: MainActivity.AndroidBridge

    companion object {
        /** What the forecast host answers: a status and a body, served on this machine. */
        @Volatile var forecast = 500 to ""
        /**
         * Port 0 lets the system pick a free port. The handler reads forecast at request time, so
         * a later assignment changes the next answer.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = forecast.second.toByteArray()
                exchange.sendResponseHeaders(forecast.first, body.size.toLong().coerceAtLeast(1))
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }

        /**
         * The stream handler factory can be set only once per JVM, so it lives in the companion's
         * init, which runs once when the class loads. Protocols other than https get null and keep
         * their default handlers.
         */
        init {
            // The weather request goes to its https host; here it is routed to the local server.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    // Only the path and query of the requested URL are kept, and they are sent to
                    // the local server.
                    override fun openConnection(u: URL) = URL("http://127.0.0.1:${server.address.port}${u.file}").openConnection()
                }
            }
        }
    }

    @Before
    fun launch() {
        // The activity is built only to obtain its bridge, and the widget itself is driven through
        // broadcasts.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
    }

    /**
     * Returns the ids of the newly placed widgets, each rendered with widget_layout.
     */
    private fun place(count: Int) = widgets.createWidgets(GurenWidgetProvider::class.java, R.layout.widget_layout, count)

    private fun choose(id: Int, component: String, countdown: String = "") {
        // Stores the choice through the bridge, then sends the options-changed broadcast for that
        // widget id so the provider redraws it. The idle call lets the redraw run.
        bridge.setWidgetOptions(id, component, "2×2", 1, countdown)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .setComponent(ComponentName(app, GurenWidgetProvider::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, AppWidgetManager.getInstance(app).getAppWidgetOptions(id)))
        looper.idle()
    }

    /**
     * Reads text from the view Robolectric inflated for the widget's latest RemoteViews.
     */
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)!!.text.toString()

    private fun centre(id: Int): Int {
        // Samples the middle pixel of the widget's image, which is enough to tell the drawn assets
        // apart by colour.
        val bitmap = (widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_asset)!!.drawable as BitmapDrawable).bitmap
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    @Test
    fun componentsChosenThroughTheBridgeRenderTheirLayouts() {
        val ids = place(4)
        // getWidgetIds lists the placed ids in the same order.
        assertEquals(ids.toList(), JSONArray(bridge.getWidgetIds()).let { a -> List(a.length()) { a.getInt(it) } })
        // A widget with no choice yet shows the same title as an unknown component, as ids[3]
        // shows further down.
        assertEquals("图片精选", text(ids[0], R.id.widget_title))
        assertEquals(Color.rgb(190, 60, 40), centre(ids[0]))

        // A countdown date in the past gives a negative day count and switches the title.
        choose(ids[0], "count", "2000-01-01")
        assertEquals("倒数日", text(ids[0], R.id.widget_title))
        assertTrue(text(ids[0], R.id.widget_text_big).toInt() < -9000)
        // Without a date, the big text is a placeholder and the subtitle asks for a date.
        choose(ids[1], "count")
        assertEquals("——", text(ids[1], R.id.widget_text_big))
        assertEquals("还没有纪念日 · 去设置一个日期吧", text(ids[1], R.id.widget_sub))
        // A future date gives a positive count, which is repeated inside the subtitle.
        choose(ids[1], "count", "2099-01-01")
        val days = text(ids[1], R.id.widget_text_big)
        assertTrue(days.toInt() > 9000)
        assertEquals("相遇纪念日 · 剩余 $days 天", text(ids[1], R.id.widget_sub))

        choose(ids[2], "cat")
        assertEquals("喵喵摆件", text(ids[2], R.id.widget_title))
        assertEquals(Color.rgb(240, 160, 60), centre(ids[2]))
        // An unknown component name falls back to the default title.
        choose(ids[3], "no-such-component")
        assertEquals("图片精选", text(ids[3], R.id.widget_title))

        // Tapping the widget root opens MainActivity.
        widgets.getViewFor(ids[2]).findViewById<android.view.View>(R.id.widget_root)!!.performClick()
        looper.idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    @Config(shadows = [GifMovieShadow::class])
    fun theWheelMovesOneFramePerTickAndWraps() {
        val id = place(1)[0]
        choose(id, "wheel")
        val prefs = app.getSharedPreferences("widget_cfg", Context.MODE_PRIVATE)
        val tick = Intent(app, GurenWidgetProvider::class.java).setAction(GurenWidgetProvider.ACTION_FRAME_TICK)
        val seen = mutableListOf<Int>()
        val colours = mutableSetOf<Int>()
        // Each FRAME_TICK broadcast advances the stored frame f_<id> by one and wraps around, so
        // the values go from 1 up to 10, then 0, then 1.
        repeat(12) {
            app.sendBroadcast(tick)
            looper.idle()
            seen.add(prefs.getInt("f_$id", -1))
            colours.add(centre(id))
        }
        // The 800 ms GIF gives 11 frames, one every 80 ms.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 1), seen)
        // More than one centre colour shows that the frames really differ in the drawn image.
        assertTrue(colours.size > 1)
        // Without broadcasts the widget still turns, a frame every 160 ms from 200 ms after it was chosen.
        looper.idleFor(Duration.ofMillis(840))
        // Ticks do not move the looper clock, so the timer counts from the moment the widget was
        // chosen. Steps at 200, 360, 520, 680 and 840 ms take frame 1 to 6.
        assertEquals(6, prefs.getInt("f_$id", -1))
    }

    @Test
    fun theFishShowsItsPromptTheFailureAndTheWeather() {
        val id = place(1)[0]
        choose(id, "fish")
        // With no location known yet, an update shows a prompt in the subtitle.
        AppWidgetManager.getInstance(app).let { GurenWidgetProvider().onUpdate(app, it, intArrayOf(id)) }
        assertEquals("去 App 定位后更新天气", text(id, R.id.widget_sub))

        // Once a location is stored, the weather text arrives after the update returns, so the
        // test waits for the subtitle. A 500 answer shows the failure text.
        bridge.setLocation(31.23, 121.47)
        forecast = 500 to ""
        GurenWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(id))
        Backend.idleUntil { text(id, R.id.widget_sub) == "天气加载失败" }

        // A 200 answer is read from current: the temperature is rounded (20.6 becomes 21°), and
        // weather_code selects the description.
        forecast = 200 to """{"current": {"temperature_2m": 20.6, "weather_code": 0, "wind_speed_10m": 14.0}}"""
        GurenWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(id))
        Backend.idleUntil { text(id, R.id.widget_sub) == "晴 · 21° · 风力2级" }

        // Only weather_code changes here, and only the description changes with it.
        forecast = 200 to """{"current": {"temperature_2m": 20.6, "weather_code": 65, "wind_speed_10m": 14.0}}"""
        GurenWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(id))
        Backend.idleUntil { text(id, R.id.widget_sub) == "大雨 · 21° · 风力2级" }
    }

    @Test
    fun aPickedPhotoIsSavedAndShownAndACancelChangesNothing() {
        val id = place(1)[0]
        choose(id, "photo")
        // For the photo component, a tap starts an intent that carries the widget id as widget_id.
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.widget_root)!!.performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(id, open.getIntExtra("widget_id", -1))

        // The picker launches a pick request as soon as it is set up. Cancelling that request
        // finishes the activity and stores no photo_<id>.
        val cancelled = Robolectric.buildActivity(PhotoPickerActivity::class.java, open).setup().get()
        val ask = shadowOf(cancelled).nextStartedActivityForResult.intent
        shadowOf(cancelled).receiveResult(ask, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
        val prefs = app.getSharedPreferences("widget_cfg", Context.MODE_PRIVATE)
        assertNull(prefs.getString("photo_$id", null))

        val photo = File(app.cacheDir, "picked.png")
        // A bundled asset is used as the picked image, so its colour can be checked on the widget
        // afterwards.
        app.assets.open("widget_assets/ASSET_FISH.png").use { input -> photo.outputStream().use { input.copyTo(it) } }
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, open).setup().get()
        val pick = shadowOf(picker).nextStartedActivityForResult.intent
        // Given a file Uri, the picker copies the picked bytes unchanged into a file under
        // filesDir, stores that file's path as photo_<id>, and redraws the widget with it.
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertTrue(picker.isFinishing)
        val saved = File(prefs.getString("photo_$id", null)!!)
        assertTrue(saved.readBytes().contentEquals(photo.readBytes()))
        assertEquals(Color.rgb(40, 120, 220), centre(id))
        assertEquals(app.filesDir, saved.parentFile)
    }
}
