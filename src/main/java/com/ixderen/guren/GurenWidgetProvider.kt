/*
 * Renders a configurable home-screen widget whose look depends on a per-widget component key kept
 * in one shared-preferences file. onUpdate and onAppWidgetOptionsChanged load each widget's Cfg,
 * render it through buildViews and start a repeating alarm. Each alarm broadcast returns through
 * onReceive to advanceGifFrames, which bumps a stored frame index for "wheel" widgets and
 * re-renders them. buildViews picks the text layout or the image layout from the COMPONENTS table,
 * fills the title, subtitle and either computed big text or a bitmap, and wires the whole card to
 * a click PendingIntent. For "fish", current weather is fetched on a background thread, saved
 * under the widget's key and re-rendered; every per-widget value is stored under a letter prefix
 * plus the widget id.
 */
package com.ixderen.guren

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.RemoteViews
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

// ══════════════════════════════════════════════
// 桌面小组件 Provider（组件类型可切换）
// • 真实时间 / 天气 / 倒数日
// • 摩天轮 = 定时广播推进 GIF 帧
// • 照片精选 = 用户自选照片做小部件图片
// ══════════════════════════════════════════════
class GurenWidgetProvider : AppWidgetProvider() {

    /**
     * Each widget is rendered synchronously from its stored config first, so a "fish" widget shows
     * its last saved weather text or a placeholder until the asynchronous fetch re-renders it.
     */
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            val cfg = loadCfg(context, id)
            mgr.updateAppWidget(id, buildViews(context, cfg))
            if (cfg.component == "fish") refreshWeatherAsync(context, mgr, id)
        }
        scheduleFrameTick(context)   // 让摩天轮 GIF 持续推进帧
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, mgr: AppWidgetManager, id: Int, newOptions: Bundle
    ) {
        // A missing or empty component in the options bundle leaves the saved config untouched,
        // and the widget is only re-rendered.
        val c = newOptions.getString(OPT_COMPONENT)
        // A missing size falls back to "2×2" and a missing page to 1. A missing countdown becomes
        // an empty string, which saveCfg ignores, so an already saved date survives.
        if (!c.isNullOrEmpty()) saveCfg(
            context, id, c,
            newOptions.getString(OPT_SIZE) ?: "2×2",
            newOptions.getInt(OPT_PAGE, 1),
            newOptions.getString(OPT_COUNTDOWN) ?: ""
        )
        // The config is reloaded after saving so the view reflects what was just written; apply()
        // updates the in-memory preferences immediately.
        mgr.updateAppWidget(id, buildViews(context, loadCfg(context, id)))
        scheduleFrameTick(context)
    }

    // ── 摩天轮帧推进：闹钟循环广播 ───────────────────
    private fun scheduleFrameTick(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 and a fixed action make this PendingIntent identical on every call, so
        // all widgets share a single tick.
        val pi = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, GurenWidgetProvider::class.java)
                .setAction(ACTION_FRAME_TICK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The first tick fires 200 ms from now; the system raises the 160 ms interval to a minute.
        // RTC does not wake a sleeping device. Because the same PendingIntent is reused,
        // scheduling replaces any earlier alarm for it instead of stacking another.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 200, 160, pi)
        // While the process lives, the main thread ticks every 160 ms as well; a new schedule
        // replaces the running loop.
        frameTicker.removeCallbacksAndMessages(null)
        frameTicker.postDelayed(object : Runnable {
            override fun run() {
                advanceGifFrames(context.applicationContext)
                frameTicker.postDelayed(this, 160)
            }
        }, 200)
    }

    // 推进摩天轮组件的 GIF 帧并刷新
    private fun advanceGifFrames(context: Context) {
        val mgr = AppWidgetManager.getInstance(context)
        // Lists every placed instance of this provider; the method returns early when there are
        // none.
        val ids = mgr.getAppWidgetIds(ComponentName(context, GurenWidgetProvider::class.java))
        if (ids.isEmpty()) return
        for (id in ids) {
            // Only "wheel" widgets advance; ticks leave the other components unchanged.
            if (loadCfg(context, id).component == "wheel") {
                val frames = gifFrames(context, "ASSET_WHEEL.gif")
                if (frames.isNotEmpty()) {
                    // Wraps around the frame list. For example, with 24 frames and a stored index
                    // of 23, next is (23+1)%24 = 0.
                    val next = (frameIndex(context, id) + 1) % frames.size
                    // The "f_<id>" key is the one frameIndex reads. apply() makes the new value
                    // visible in memory at once, so the buildViews call on the next line draws the
                    // new frame.
                    prefs(context).edit().putInt("f_$id", next).apply()
                    mgr.updateAppWidget(id, buildViews(context, loadCfg(context, id)))
                }
            }
        }
    }

    // 当前 GIF 帧序号
    private fun frameIndex(context: Context, id: Int): Int {
        val p = prefs(context)
        // A widget that has never ticked starts at frame 0.
        return p.getInt("f_$id", 0)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super dispatches the standard widget broadcasts to onUpdate and
        // onAppWidgetOptionsChanged; the custom actions below are handled in addition.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_OPEN_APP -> {
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has no activity
                // task to launch into.
                context.startActivity(context.packageManager
                    .getLaunchIntentForPackage(context.packageName)
                    ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            }
            ACTION_FRAME_TICK -> advanceGifFrames(context)
        }
    }

    // ── RemoteViews 拼装 ──
    private fun buildViews(context: Context, cfg: Cfg): RemoteViews {

        // 照片精选 → 交给 buildPhotoViews
        if (cfg.component == "photo") {
            // Photo widgets never reach the COMPONENTS lookup; buildPhotoViews sets its own
            // layout, texts and click target.
            return buildPhotoViews(context, cfg.widgetId)
        }

        val meta = COMPONENTS[cfg.component] ?: COMPONENTS["photo"]!!
        val isText = meta.textType

        // textType chooses the layout. The text layout holds widget_text_big and the image layout
        // holds widget_asset, so each branch below touches only its own view.
        val layoutRes = if (isText) R.layout.widget_layout_text else R.layout.widget_layout
        val views = RemoteViews(context.packageName, layoutRes)

        views.setTextViewText(R.id.widget_title, meta.title)
        val sub = subText(context, cfg.component, cfg)
        // An empty subtitle leaves the layout's default text in place.
        if (sub.isNotEmpty()) views.setTextViewText(R.id.widget_sub, sub)

        if (isText) {
            // 文本型 → 大字主信息（时间 / 倒数日天数等）
            views.setTextViewText(R.id.widget_text_big, bigText(cfg.component, cfg))
        } else {
            // 图片型 → 位图（摩天轮取当前帧，越界时取第 0 帧）
            val bmp = if (cfg.component == "wheel" && gifFrames(context, "ASSET_WHEEL.gif").isNotEmpty()) {
                val frames = gifFrames(context, "ASSET_WHEEL.gif")
                val idx = frameIndex(context, cfg.widgetId)
                // Guards against a stored index outside the frame list. For example, a stored 30
                // with 24 frames shows frame 0.
                frames[if (idx < 0 || idx >= frames.size) 0 else idx]
            } else {
                // Non-wheel image components, and a wheel whose frames could not be extracted, use
                // the still asset named in Meta.
                loadAssetBitmap(context, meta.asset)
            }
            // A null bitmap, from a missing or undecodable asset, leaves the layout's default
            // image.
            if (bmp != null) views.setImageViewBitmap(R.id.widget_asset, bmp)
        }

        // 点击整卡 → 照片精选: 选照片; 其余: 打开本 app
        val clickPi = if (cfg.component == "photo") {
            val pi = Intent(context, PhotoPickerActivity::class.java)
                .putExtra("widget_id", cfg.widgetId)
            PendingIntent.getActivity(
                context, cfg.widgetId, pi,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            // Non-photo cards broadcast ACTION_OPEN_APP back to this provider. Using the widget id
            // as request code keeps each widget's PendingIntent distinct.
            PendingIntent.getBroadcast(
                context, cfg.widgetId,
                Intent(context, GurenWidgetProvider::class.java)
                    .setAction(ACTION_OPEN_APP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        views.setOnClickPendingIntent(R.id.widget_root, clickPi)

        return views
    }

    // ── 照片精选 ─────────────────────────────────
    fun buildPhotoViews(context: Context, widgetId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_layout)
        // Falls back to the bundled orange image when no photo is stored or it cannot be read.
        val bmp = loadPhotoBitmap(context, widgetId) ?: loadAssetBitmap(context, "ASSET_ORANGE.png")
        if (bmp != null) views.setImageViewBitmap(R.id.widget_asset, bmp)
        views.setTextViewText(R.id.widget_title, "图片精选")
        views.setTextViewText(R.id.widget_sub, "换一张 · 点击选照片")
        // 点击 → 打开 PhotoPickerActivity
        val pi = Intent(context, PhotoPickerActivity::class.java)
            .putExtra("widget_id", widgetId)
        // Using the widget id as request code matters here. With a shared code,
        // FLAG_UPDATE_CURRENT would rewrite one PendingIntent's widget_id extra for every widget.
        val pending = PendingIntent.getActivity(
            context, widgetId, pi,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_root, pending)
        return views
    }

    private fun loadPhotoBitmap(context: Context, widgetId: Int): Bitmap? {
        // The photo's file path lives under "photo_<id>"; no key or no file means no photo.
        val path = prefs(context).getString("photo_$widgetId", null) ?: return null
        val file = File(path)
        if (!file.exists()) return null
        return try {
            val bytes = file.readBytes()
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The first pass only reads dimensions into opts, without allocating pixels.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            // The sample size doubles until both sides fit within 1024. For example, 4000×3000
            // needs 4: 2000×1500 is still too big at 2, while 1000×750 fits at 4.
            while (opts.outWidth / sample > 1024 || opts.outHeight / sample > 1024) sample *= 2
            BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample }
            )
        } catch ( e: Exception) { null }
    }

    private fun bigText(component: String, cfg: Cfg): String = when (component) {
        "flip" -> {
            // The time is taken when the view is built and changes only when the widget is
            // rendered again.
            val c = java.util.Calendar.getInstance()
            String.format(Locale.CHINA, "%02d:%02d",
                c.get(java.util.Calendar.HOUR_OF_DAY),
                c.get(java.util.Calendar.MINUTE))
        }
        "car" -> {
            val c = java.util.Calendar.getInstance()
            String.format(Locale.CHINA, "%02d:%02d",
                c.get(java.util.Calendar.HOUR_OF_DAY),
                c.get(java.util.Calendar.MINUTE))
        }
        "quote" -> todayQuote()
        "mood"  -> todayQuote()
        "music" -> "♪"
        "g2048" -> "2048"
        "count" -> {
            val d = cfg.countdownDate
            // Without a date a dash placeholder shows. Otherwise daysTo's signed count is shown,
            // negative for past dates.
            if (d.isNullOrEmpty()) "——" else daysTo(d).toString()
        }
        else -> metaShort(component)
    }

    /**
     * Components without a Meta entry get an empty string.
     */
    private fun metaShort(component: String): String =
        COMPONENTS[component]?.shortText ?: ""

    private fun todayQuote(): String {
        val list = arrayOf(
            "好运", "今天会有好事发生", "慢慢来，比较快",
            "开心就是最大的福气",
            "你比想象中更棒", "今天也要甜甜的", "路虽远，行则将至",
            "保持热爱，奔赴山海", "小确幸藏在今天", "微笑是最短的距离",
            "事缓则圆，人缓则安", "万物皆有裂痕，那是光照进来的地方"
        )
        // The quote is chosen from the day of the year, so it stays the same all day and changes
        // at midnight.
        val cal = Calendar.getInstance()
        val yearStart = Calendar.getInstance().apply {
            set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0)
        }
        // Counts whole days since January 1 at 00:00:00, truncated by integer division. For
        // example, noon on Feb 3 gives 33.
        val diffDays = (cal.timeInMillis - yearStart.timeInMillis) / (1000 * 60 * 60 * 24)
        // 33 % 12 = 9 selects the tenth quote. Adding list.size before the second modulo keeps the
        // index non-negative even for a negative difference.
        return list[((diffDays % list.size).toInt() + list.size) % list.size]
    }

    // ── 每个组件主副标题说明 ─────────────────────
    private fun subText(context: Context, component: String, cfg: Cfg): String = when (component) {
        "car" -> {
            val c = java.util.Calendar.getInstance()
            String.format(java.util.Locale.CHINA,
                "%02d:%02d · 点击看待办",
                c.get(java.util.Calendar.HOUR_OF_DAY),
                c.get(java.util.Calendar.MINUTE))
        }
        "photo" -> "相册精选 · 自动轮播"
        "mood" -> "每日一句 · ${todayCn()}"
        "quote" -> "每日一句 · ${todayCn()}"
        "music" -> "随真实音频跳动 · 点播放"
        "flip" -> {
            val c = java.util.Calendar.getInstance()
            // Seconds are frozen at render time, like the other clock texts.
            String.format(java.util.Locale.CHINA, "%02d:%02d:%02d · ♪ 随乐而动",
                c.get(java.util.Calendar.HOUR_OF_DAY),
                c.get(java.util.Calendar.MINUTE),
                c.get(java.util.Calendar.SECOND))
        }
        "count" -> {
            val d = cfg.countdownDate
            // The day count in the subtitle is the same value bigText shows for "count".
            if (!d.isNullOrEmpty()) "相遇纪念日 · 剩余 ${daysTo(d)} 天"
            else "还没有纪念日 · 去设置一个日期吧"
        }
        "fish" -> cfg.weatherText ?: "真实天气 · 更新中…"
        "wheel" -> "正在转动的摩天轮 · 点击打开"
        "g2048" -> "点开滑动合成 · 最高分"
        else -> COMPONENTS[component]?.desc ?: ""
    }

    private fun todayCn(): String {
        val c = java.util.Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1; March 5 renders as "3月5日".
        return "${c.get(java.util.Calendar.MONTH) + 1}月" +
               "${c.get(java.util.Calendar.DAY_OF_MONTH)}日"
    }

    /**
     * Both dates are cut to local midnight, so the time of day does not matter. The rounding
     * absorbs a daylight-saving hour: 23 hours is 0.958 days, which rounds to 1. A target three
     * days ahead gives 3 and yesterday gives -1.
     */
    private fun daysTo(date: String): Long = try {
        // A null parse result or any parse exception returns 0, so an unparseable date reads as
        // today.
        val d = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).parse(date) ?: return 0
        val now = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        val target = java.util.Calendar.getInstance().apply {
            time = d
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        Math.round((target.timeInMillis - now.timeInMillis) / 86400000.0)
    } catch (e: Exception) { 0 }

    // ── GIF 提取帧 ───────────────────────────────
    // 预先把 GIF 抽成 Bitmap 列表，按资源名缓存在内存中。
    private val gifCache = HashMap<String, List<Bitmap>>()

    @Suppress("DEPRECATION")
    private fun gifFrames(context: Context, assetName: String): List<Bitmap> {
        // The second gifFrames call inside buildViews returns this cached list instead of decoding
        // again.
        gifCache[assetName]?.let { return it }
        val out = ArrayList<Bitmap>()
        try {
            val ins = context.assets.open("widget_assets/$assetName")
            val bytes = ins.use { it.readBytes() }
            val movie = android.graphics.Movie.decodeByteArray(bytes, 0, bytes.size)
            if (movie != null && movie.duration() > 0) {
                // Caps the frame width at 256 px; a 512-wide GIF is drawn at scale 0.5.
                val scale = if (movie.width() > 256) 256f / movie.width() else 1f
                val dur = movie.duration()
                val frameCount = 24
                // Steps are at least 80 ms. A 3000 ms GIF steps by 125 ms and yields 24 frames
                // from 0 to 2875. A 1200 ms GIF steps by 80 ms and yields 16 frames from 0 to
                // 1200.
                val stepMs = maxOf(80, dur / frameCount)
                var t = 0
                var f = 0
                while (t <= dur && f < frameCount) {
                    val w = maxOf(1, (movie.width() * scale).toInt())
                    // At least 1 px on each side, so createBitmap never gets a zero dimension
                    // after scaling.
                    val h = maxOf(1, (movie.height() * scale).toInt())
                    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    val canvas = android.graphics.Canvas(bmp)
                    // Scaling the canvas lets Movie draw at its native coordinates into the
                    // smaller bitmap.
                    canvas.scale(scale, scale)
                    movie.setTime(t)
                    movie.draw(canvas, 0f, 0f)
                    out.add(bmp)
                    t += stepMs
                    f++
                }
            }
        } catch (_: Exception) { /* 当不存在就算了 */ }
        gifCache[assetName] = out
        return out
    }

    // ── RemoteViews 解码资源图 ───────────────────
    private fun loadAssetBitmap(context: Context, assetName: String): Bitmap? {
        // Text-type entries have an empty asset name and return null without opening anything.
        if (assetName.isEmpty()) return null
        return try {
            val inputStream = context.assets.open("widget_assets/$assetName")
            val bytes = inputStream.use { it.readBytes() }
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            val maxDim = 512
            var sample = 1
            // Same two-pass decode as for photos, with a 512 px cap. For example, 1500×900 needs
            // sample 4, giving 375×225.
            while (opts.outWidth / sample > maxDim || opts.outHeight / sample > maxDim) sample *= 2
            BitmapFactory.decodeByteArray(
                bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample }
            )
        } catch (e: Exception) { null }
    }

    /**
     * Mirrors the per-widget preference keys read by loadCfg; its defaults match loadCfg's
     * fallbacks.
     */
    data class Cfg(
        val widgetId: Int = 0,
        val component: String = "redpanda",
        val size: String = "2×2",
        val page: Int = 1,
        val countdownDate: String? = null,
        val weatherText: String? = null
    )

    // ── 持久化 ─────────────────────────────────
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("widget_cfg", Context.MODE_PRIVATE)

    /**
     * Reads the keys c_, s_, p_, d_ and w_ for this id. The frame index under f_ and the photo
     * path under photo_ are read separately.
     */
    private fun loadCfg(ctx: Context, id: Int): Cfg {
        val p = prefs(ctx)
        return Cfg(
            widgetId = id,
            component = p.getString("c_$id", "redpanda") ?: "redpanda",
            size      = p.getString("s_$id", "2×2") ?: "2×2",
            page      = p.getInt("p_$id", 1),
            countdownDate = p.getString("d_$id", null),
            weatherText = p.getString("w_$id", null)
        )
    }

    private fun saveCfg(
        ctx: Context, id: Int, component: String, size: String, page: Int, countdownDate: String? = null
    ) {
        prefs(ctx).edit()
            .putString("c_$id", component)
            .putString("s_$id", size)
            .putInt("p_$id", page)
            .apply()
        // Only a non-empty date is written, so passing null or an empty string never clears a
        // saved date.
        if (countdownDate != null && countdownDate.isNotEmpty())
            prefs(ctx).edit().putString("d_$id", countdownDate).apply()
    }

    private fun saveWeather(ctx: Context, id: Int, weather: String) {
        prefs(ctx).edit().putString("w_$id", weather).apply()
    }

    // ── 天气异步拉取 ────────────────────────────
    private fun refreshWeatherAsync(
        context: Context, mgr: AppWidgetManager, widgetId: Int
    ) {
        val prefs = prefs(context)
        // Coordinates are stored as strings in the same preferences file.
        val lat = prefs.getString("last_lat", null)
        val lng = prefs.getString("last_lng", null)
        // Without both coordinates, a prompt is stored and shown as the weather text, and no
        // network call happens.
        if (lat == null || lng == null) {
            val cfg = loadCfg(context, widgetId)
            mgr.updateAppWidget(widgetId, withWeather(context, cfg, "去 App 定位后更新天气"))
            return
        }
        // Runs the request off the calling thread; network access on the main thread would throw.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val urlStr = "https://api.open-meteo.com/v1/forecast?latitude=" +
                    "$lat&longitude=$lng" +
                    "&current=temperature_2m,weather_code,wind_speed_10m&timezone=auto"
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                // With 8 s connect and read timeouts, a timeout lands in the catch like any parse
                // error.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                val body = try {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(body)
                val cur = json.getJSONObject("current")
                val wCode = cur.getInt("weather_code")
                val temp = Math.round(cur.getDouble("temperature_2m")).toInt()
                // Divides the reported wind speed by 8, rounds it and raises it to at least 1. For
                // example, 20 gives 2.5 and rounds to 3, while 3 gives 0.375 and becomes 1.
                val wind = Math.round(cur.getDouble("wind_speed_10m") / 8).toInt().coerceAtLeast(1)
                val wMap: Map<Int, String> = mapOf(
                    0 to "晴", 1 to "多云",
                    2 to "阴", 3 to "阴",
                    45 to "雾", 48 to "雾",
                    51 to "毛毛雨", 61 to "小雨",
                    63 to "中雨", 71 to "小雪",
                    80 to "阵雨", 95 to "雷阵雨",
                    53 to "毛毛雨", 55 to "毛毛雨", 56 to "冻毛毛雨", 57 to "冻毛毛雨",
                    65 to "大雨", 66 to "冻雨", 67 to "冻雨",
                    73 to "中雪", 75 to "大雪", 77 to "米雪",
                    81 to "阵雨", 82 to "强阵雨", 85 to "阵雪", 86 to "阵雪",
                    96 to "雷阵雨伴冰雹", 99 to "雷阵雨伴冰雹",
                )
                // Weather codes missing from the map display as "晴".
                val wText = wMap[wCode] ?: "晴"
                val full = "$wText · ${temp}° · 风力${wind}级"
                // The config is reloaded on the worker thread so the render uses the latest saved
                // state.
                val cfg = loadCfg(context, widgetId)
                mgr.updateAppWidget(widgetId, withWeather(context, cfg, full))
            } catch (e: Exception) {
                // On any failure a fixed error text is saved and shown until the next successful
                // fetch replaces it.
                val cfg = loadCfg(context, widgetId)
                mgr.updateAppWidget(widgetId, withWeather(context, cfg, "天气加载失败"))
            }
        }
        // The queued fetch still runs; the worker thread then ends instead of idling forever.
        executor.shutdown()
    }

    private fun withWeather(ctx: Context, cfg: Cfg, w: String): RemoteViews {
        // Saves the text first so that loadCfg, and every later render from any trigger, shows the
        // same string.
        saveWeather(ctx, cfg.widgetId, w)
        return buildViews(ctx, loadCfg(ctx, cfg.widgetId))
    }

    companion object {
        /**
         * onReceive compares incoming actions against these strings. Both intents built in this
         * class target GurenWidgetProvider explicitly.
         */
        const val ACTION_OPEN_APP = "com.ixderen.guren.WIDGET_OPEN_APP"
        const val ACTION_FRAME_TICK = "com.ixderen.guren.WIDGET_FRAME_TICK"
        /** One main-thread loop ticks the wheel frames for every widget. */
        private val frameTicker = android.os.Handler(android.os.Looper.getMainLooper())
        /**
         * Keys read from the options bundle in onAppWidgetOptionsChanged.
         */
        const val OPT_COMPONENT = "widget_component"
        const val OPT_SIZE = "widget_size"
        const val OPT_PAGE = "widget_page"
        const val OPT_COUNTDOWN = "widget_countdown"

        /**
         * asset names a file under widget_assets and is empty for text types. textType selects the
         * layout, and shortText is bigText's fallback.
         */
        data class Meta(
            val asset: String, val title: String, val desc: String,
            val textType: Boolean = false, val shortText: String = ""
        )

        /**
         * Maps each component key, as stored under "c_<id>", to its asset, title and description.
         */
        val COMPONENTS = mapOf(
            "cat"     to Meta("ASSET_CAT.png",      "喵喵摆件",         "点一下伸懒腰换垫色"),
            "orange"  to Meta("ASSET_ORANGE.png",    "橘子树·心情盆栽",   "点一下换鼓励"),
            "monster" to Meta("ASSET_MONSTER.png",  "电子宠物·小怪兽",   "点一下投喂饱食"),
            "snake"   to Meta("ASSET_SNAKE.png",     "迷你贪吃蛇",       "真游戏 · 点开玩"),
            "g2048"   to Meta("", "2048·小方块",      "点开滑动合成 · 最高分", textType = true, shortText = "2048"),
            "puzzle"  to Meta("ASSET_CORGI.png",     "每日一拼·拼图",     "拖碎片归位"),
            "paint"   to Meta("ASSET_PAINT.png",     "小画家·涂鸦板",     "手指画 · 保存记忆"),
            "mood"    to Meta("", "今日心情·画一画", "每日一句 · 点开画一画", textType = true, shortText = "云很好看"),
            "flip"    to Meta("", "翻页时钟·随乐动", "真实时间 · 听歌音符跳", textType = true, shortText = "--:--"),
            "fish"    to Meta("ASSET_FISH.png",      "鱼缸天气",         "真实天气 · 鱼缸游动"),
            "photo"   to Meta("ASSET_REDPANDA.png",  "图片精选",         "相册精选 · 自动轮播"),
            "count"   to Meta("", "倒数日", "真实剩余天数", textType = true, shortText = "--"),
            "music"   to Meta("", "音乐频谱", "随真实音频跳动 · 点播放", textType = true, shortText = "♪"),
            "wheel"   to Meta("ASSET_WHEEL.gif",     "摩天轮·转转乐",    "正在转动的摩天轮 · 点击打开"),
            "quote"   to Meta("", "每日一句·好运签", "每天自动刷新一句", textType = true, shortText = "好运")
        )
    }
}
