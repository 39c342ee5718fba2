/*
 * Draws a weather home-screen widget from values stored in the "HomeWidgetPreferences"
 * SharedPreferences and pushes the result through AppWidgetManager. Subclasses supply the layout
 * for a given size and a type string. The type string keys the background refresh broadcast to
 * HomeWidgetBackgroundReceiver. onUpdate either asks for that refresh, when the stored update time
 * is more than five minutes old, or redraws every widget id through updateWidget.
 * onAppWidgetOptionsChanged redraws one widget at its new size. updateWidget shows a loading
 * layout while "_is_loading" is "true" and otherwise fills the current, daily and hourly views,
 * building one temperature bar bitmap per daily row.
 */
package widget

import android.app.ActivityOptions
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.ruivop.realweather.MainActivity
import com.ruivop.realweather.R
import compat.BackgroundLaunchHelper
import es.antonborri.home_widget.HomeWidgetBackgroundReceiver
import io.flutter.FlutterInjector
import java.io.InputStream
import java.util.Calendar
import util.DpConverter

/**
 * Subclasses differ only in getLayoutConfig and getWidgetType; the update flow is final here so
 * every widget type reads the same preference keys.
 */
abstract class BaseWeatherWidget : AppWidgetProvider() {

    /**
     * Receives the minimum width and maximum height from the widget options; updateWidget reads
     * layoutId, width, dailyRowStart and dailyRowEnd from the result.
     */
    abstract fun getLayoutConfig(width: Int, height: Int): WidgetLayout
    abstract fun getWidgetType(): String

    /**
     * setBackground is static so the loading layout and the full layout apply the same background
     * choice.
     */
    companion object {
        @JvmStatic
        fun setBackground(
            preferences: SharedPreferences,
            views: RemoteViews
        ) {
            // "_current_background_index" picks one of six drawables; a missing key gives index 0,
            // and any index outside 0..5 passes 0 as the resource id.
            views.setInt(
                R.id.widget_root, "setBackgroundResource", when (preferences.getInt("_current_background_index", 0)) {
                    0 -> R.drawable.background_0
                    1 -> R.drawable.background_1
                    2 -> R.drawable.background_2
                    3 -> R.drawable.background_3
                    4 -> R.drawable.background_4
                    5 -> R.drawable.background_5
                    else -> 0
                }
            )
        }
    }

    /**
     * Called when the widget is resized; it redraws at once and never checks data age the way
     * onUpdate does.
     */
    final override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // The minimum width and maximum height are the same pair onUpdate reads, so both paths ask
        // getLayoutConfig with the same kind of size.
        val minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

        updateWidget(
            context,
            appWidgetManager,
            appWidgetId,
            minWidth,
            maxHeight
        )
    }

    /**
     * Final, so subclasses cannot skip the staleness check below.
     */
    final override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // The data URI and action must match those built in updateWidget; with request code 0 and
        // FLAG_UPDATE_CURRENT, both places resolve to the same PendingIntent for a given widget
        // type.
        val homeUri = Uri.parse("homeWidget://update?type=${getWidgetType()}")
        val intent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
            data = homeUri
            action = "es.antonborri.home_widget.action.BACKGROUND"
        }
        // Because PendingIntent matching compares the Intent data, widget types with different
        // getWidgetType strings get separate broadcasts even though all use request code 0.
        val backgroundIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val sharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // Missing keys count as 00:00.
        val hour = sharedPreferences.getInt("_updated_hour", 0)
        val min = sharedPreferences.getInt("_updated_minute", 0)
        val calendar: Calendar = Calendar.getInstance()
        val hourNow = calendar.get(Calendar.HOUR_OF_DAY)
        val minNow = calendar.get(Calendar.MINUTE)
        // Data older than five minutes triggers a background refresh instead of a redraw; the age
        // is counted in minutes since the stored clock time, so an update after midnight still
        // counts data stored before it
        if ((60 * hourNow + minNow - (60 * hour + min) + 1440) % 1440 > 5) {
            // For example, stored 23:58 and now 00:03 gives (3 - 1438 + 1440) % 1440 = 5, so the
            // widgets are redrawn; at 00:04 the result is 6 and only the refresh broadcast is
            // sent, with no redraw here.
            backgroundIntent.send()
        } else {
            // Each id is sized from its own stored options, so widgets of one type at different
            // sizes get different layouts.
            for (appWidgetId in appWidgetIds) {
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                updateWidget(context, appWidgetManager, appWidgetId, minWidth, maxHeight)
            }
        }
    }

    /**
     * Builds a fresh RemoteViews on every call and replaces the whole widget with it; a null
     * appWidgetManager builds the views but pushes nothing.
     */
    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        width: Int,
        height: Int
    ) {
        // The layout is chosen before the loading check, but the loading branch uses its own fixed
        // layout and ignores it.
        val layout = getLayoutConfig(width, height)
        val views: RemoteViews
        val sharedPreferences = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        // The flag is stored as a string, and a missing key defaults to "true", so a widget with
        // no data yet shows the loading layout; any other value draws the full widget.
        if (sharedPreferences.getString("_is_loading", "true") != "true") {

            views = RemoteViews(context.packageName, layout.layoutId)

            val homeUri = Uri.parse("homeWidget://update?type=${getWidgetType()}")
            val intent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
                data = homeUri
                action = "es.antonborri.home_widget.action.BACKGROUND"
            }
            val backgroundIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Tapping the widget root opens MainActivity with the home_widget launch action and no
            // data.
            val windowIntent = Intent(context, MainActivity::class.java).apply {
                data = null
                action = "es.antonborri.home_widget.action.LAUNCH"
            }

            // Below API 34 the PendingIntent is made without ActivityOptions; from API 34 on,
            // options set up by BackgroundLaunchHelper for API 34 or API 35 and later are passed
            // as a Bundle.
            val windowIntentOption: PendingIntent?
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                windowIntentOption = PendingIntent.getActivity(
                    context,
                    0,
                    windowIntent,
                    (PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                )
            } else {
                val opts: ActivityOptions = ActivityOptions.makeBasic()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    BackgroundLaunchHelper.configureApi35(opts)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    BackgroundLaunchHelper.configureApi34(opts)
                }
                windowIntentOption = PendingIntent.getActivity(
                    context,
                    0,
                    windowIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT, opts.toBundle()
                )
            }
            // The root click starts the app, while only widget_update_button (set at the end)
            // fires the refresh broadcast.
            views.setOnClickPendingIntent(R.id.widget_root, windowIntentOption)

            // A missing "_place" shows an empty title.
            views.setTextViewText(R.id.location_title, sharedPreferences.getString("_place", ""))
            val currentWeatherLogo = sharedPreferences.getString("_current_weather_logo", "")
            // Each logo is an asset name the Flutter side stored; the lookup key maps it to its
            // path in the APK assets, and a failing lookup falls back to the "flutter_assets/"
            // prefix.
            if (currentWeatherLogo != null) {
                try {
                    val flutterAssetPath: String = try {
                        FlutterInjector.instance().flutterLoader()
                            .getLookupKeyForAsset(currentWeatherLogo)
                    } catch (e: Exception) {
                        "flutter_assets/" + currentWeatherLogo
                    }

                    val assetManager = context.assets

                    val inputStream: InputStream = assetManager.open(flutterAssetPath)

                    // use closes the stream even if decoding fails.
                    val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                    views.setImageViewBitmap(R.id.imageView, bitmap)
                } catch (e: Exception) {
                    // Any failure to find, open or decode the asset is only printed, and the image
                    // view keeps what the layout defines.
                    print(e.message)
                }
            }
            views.setTextViewText(R.id.current_temperature, sharedPreferences.getString("_current_temperature", ""))
            views.setTextViewText(
                R.id.weather_description,
                sharedPreferences.getString("_current_weather_description", "")
            )
            views.setTextViewText(
                R.id.current_max_min,
                sharedPreferences.getString("_current_temperature_max_min", "")
            )

            // Applied after the texts, and before the daily rows, on the same RemoteViews.
            setBackground(sharedPreferences, views)

            // These are the week's lowest and highest temperatures and fix both ends of every
            // daily bar; unparsable or missing values fall back to 0 and 10.
            val absoluteMin = sharedPreferences.getString("_daily_absolute_min", "0.0")?.toFloatOrNull() ?: 0.0F
            val absoluteMax = sharedPreferences.getString("_daily_absolute_max", "10.0")?.toFloatOrNull() ?: 10.0F

            // All seven daily rows are always filled, even rows the layout hides further down.
            for (i in 0..6) {
                val dailyTime = sharedPreferences.getString("_daily_${i}_name", "--")
                val dailyMinTemperature = sharedPreferences.getString("_daily_${i}_min_temperature", "--")
                val dailyMaxTemperature = sharedPreferences.getString("_daily_${i}_max_temperature", "--")
                val dailyWeatherLogo = sharedPreferences.getString("_daily_${i}_weather_logo", "")
                // Two or more space-separated colour strings for the bar gradient.
                val colors = sharedPreferences.getString("_daily_${i}_colors", "#FF96d0c2 #fff3b530") ?: "#FF96d0c2 #fff3b530"
                // The numeric min and max for the bar are separate keys from the display texts;
                // they default to 1 and 9.
                val dailyMinTemperatureDouble = sharedPreferences.getString("_daily_${i}_min_temperature_double", "1.0")?.toFloatOrNull() ?: 1.0F
                val dailyMaxTemperatureDouble = sharedPreferences.getString("_daily_${i}_max_temperature_double", "9.0")?.toFloatOrNull() ?: 9.0F
                // A name missing from viewIds falls back to R.id.none, so that row's setting has
                // no visible effect.
                views.setTextViewText(viewIds["daily_row_day_$i"] ?: R.id.none, dailyTime)
                views.setTextViewText(viewIds["daily_row_min_temp_$i"] ?: R.id.none, dailyMinTemperature)
                views.setTextViewText(viewIds["daily_row_max_temp_$i"] ?: R.id.none, dailyMaxTemperature)
                // The daily precipitation text is always cleared.
                views.setTextViewText(viewIds["daily_row_precipitation_$i"] ?: R.id.none, "")
                if (dailyWeatherLogo != null) {
                    try {
                        val flutterAssetPath: String = try {
                            FlutterInjector.instance().flutterLoader()
                                .getLookupKeyForAsset(dailyWeatherLogo)
                        } catch (e: Exception) {
                            "flutter_assets/" + dailyWeatherLogo
                        }

                        val assetManager = context.assets

                        val inputStream: InputStream = assetManager.open(flutterAssetPath)

                        val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                        views.setImageViewBitmap(viewIds["daily_row_image_$i"] ?: R.id.none, bitmap)
                    } catch (e: Exception) {
                        print(e.message)
                    }
                }

                // Depends only on the layout, not on the row, so it is the same for all seven
                // bars; for example, width 200 gives 1.5 * 200 - 200 = 100 px, and any width up to
                // 133 gives 0 or less, so no bar is drawn.
                val barWidth = (1.5 * layout.width - 200).toInt()

                if (barWidth > 0) {
                    val absoluteMinPx = DpConverter.toPx(absoluteMin)
                    val absoluteMaxPx = DpConverter.toPx(absoluteMax)
                    val minTemperaturePx = DpConverter.toPx(dailyMinTemperatureDouble)
                    val maxTemperaturePx = DpConverter.toPx(dailyMaxTemperatureDouble)

                    // 1. Setup the gradient
                    val orientation = GradientDrawable.Orientation.LEFT_RIGHT
                    // Each entry must be a colour string Color.parseColor accepts; a bad entry
                    // throws here, outside any catch, and ends updateWidget before updateAppWidget
                    // is reached.
                    val colorsList = colors.split(" ").map { Color.parseColor(it) }.toIntArray()
                    // Read so the bar can be mirrored for right-to-left languages.
                    val layoutDir = context.resources.configuration.layoutDirection

                    val gradientDrawable = GradientDrawable(orientation, colorsList).apply {
                        cornerRadius = 20f // Note: adjust this if you scale the drawable!
                    }

                    // 2. Calculate math
                    val fullSpan = absoluteMaxPx - absoluteMinPx
                    // Both paddings are offsets from the week's minimum; the right one is turned
                    // into an inset from the far end below.
                    val leftPadding = (minTemperaturePx - absoluteMinPx)
                    val rightPadding = (maxTemperaturePx - absoluteMinPx)

                    // Note: Make sure fullSpan isn't 0!
                    val safeSpan = if (fullSpan <= 0f) 1f else fullSpan

                    // For example, converted values of absolute 0 and 10, day 2 and 8, and
                    // barWidth 100 give leftInset 20 and rightInset (1 - 0.8) * 100 = 20, so the
                    // gradient covers 20..80.
                    val leftInset = (leftPadding / safeSpan) * barWidth
                    val rightInset = (1 - (rightPadding / safeSpan)) * barWidth

                    // Bitmap is barWidth by 15 px; both the track and the gradient are drawn
                    // inside it.
                    val bitmap = Bitmap.createBitmap(
                        barWidth,
                        15,
                        Bitmap.Config.ARGB_8888
                    )

                    val canvas = Canvas(bitmap)
                    // In LTR the gap for the day's minimum sits on the left; in RTL the two insets
                    // swap sides so lower temperatures sit on the right.
                    when (layoutDir) {
                        View.LAYOUT_DIRECTION_LTR -> gradientDrawable.setBounds(
                            leftInset.toInt(),
                            0,
                            canvas.width - rightInset.toInt(),
                            canvas.height
                        )

                        View.LAYOUT_DIRECTION_RTL -> gradientDrawable.setBounds(
                            rightInset.toInt(),
                            0,
                            canvas.width - leftInset.toInt(),
                            canvas.height
                        )
                    }

                    val width = canvas.width.toFloat()
                    val height = canvas.height.toFloat()

                    // Track colour drawn across the full bar width, under the gradient.
                    val backgroundPaint = Paint().apply {
                        color = Color.parseColor("#27000000")
                        style = Paint.Style.FILL
                    }

                    canvas.drawRoundRect(
                        0f,
                        0f,
                        width,
                        height,
                        20f,
                        20f,
                        backgroundPaint
                    )

                    // Drawn after the track so the day's range covers it.
                    gradientDrawable.draw(canvas)

                    // The bitmap is sent inside the RemoteViews, so each widget update carries one
                    // bar bitmap per row that has a mapped bar view.
                    views.setImageViewBitmap(
                        viewIds["daily_row_temp_bar_$i"]
                            ?: R.id.none,
                        bitmap
                    )
                }

                // until excludes the end, so for example start 1 and end 4 shows rows 1, 2 and 3
                // and hides 0, 4, 5 and 6.
                if (i in layout.dailyRowStart until layout.dailyRowEnd) {
                    views.setViewVisibility((viewIds["daily_row_$i"] ?: R.id.none), View.VISIBLE)
                } else {
                    views.setViewVisibility((viewIds["daily_row_$i"] ?: R.id.none), View.GONE)
                }
            }
            // Hourly slots 0..6 are filled, but viewIds only holds 0..5, so slot 6 writes to
            // R.id.none; the hourly precipitation chance is not shown.
            for (i in 0..6) {
                // Missing time and temperature show "--".
                val hourlyTime = sharedPreferences.getString("_hourly_${i}_time", "--")
                val hourlyTemperature = sharedPreferences.getString("_hourly_${i}_temperature", "--")
                val hourlyWeatherLogo = sharedPreferences.getString("_hourly_${i}_weather_logo", "")

                views.setTextViewText(viewIds["hourly_time_$i"] ?: R.id.none, hourlyTime)
                views.setTextViewText(viewIds["hourly_temperature_$i"] ?: R.id.none, hourlyTemperature)
                if (hourlyWeatherLogo != null) {
                    try {
                        val flutterAssetPath: String = try {
                            FlutterInjector.instance().flutterLoader()
                                .getLookupKeyForAsset(hourlyWeatherLogo)
                        } catch (e: Exception) {
                            "flutter_assets/" + hourlyWeatherLogo
                        }

                        val assetManager = context.assets
                        val inputStream: InputStream = assetManager.open(flutterAssetPath)

                        val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                        views.setImageViewBitmap(viewIds["hourly_image_$i"] ?: R.id.none, bitmap)
                    } catch (e: Exception) {
                        print(e.message)
                    }
                }
            }
            // Only the update button fires the background refresh that onUpdate also sends.
            views.setOnClickPendingIntent(R.id.widget_update_button, backgroundIntent)
        } else {
            // While loading, only the background is set on this layout; no click handlers are
            // attached.
            views = RemoteViews(context.packageName, R.layout.home_widget_loading)
            setBackground(sharedPreferences, views)
        }
        // updateAppWidget replaces the widget's whole view with these RemoteViews, not only the
        // changed views.
        appWidgetManager?.updateAppWidget(appWidgetId, views)
    }

    // View names mapped to their layout ids
    val viewIds: Map<String, Int> = mapOf(
        "daily_row_0" to R.id.daily_row_0,
        "daily_row_day_0" to R.id.daily_row_day_0,
        "daily_row_image_0" to R.id.daily_row_image_0,
        "daily_row_precipitation_0" to R.id.daily_row_precipitation_0,
        "daily_row_max_temp_0" to R.id.daily_row_max_temp_0,
        "daily_row_min_temp_0" to R.id.daily_row_min_temp_0,
        "hourly_time_0" to R.id.hourly_time_0,
        "hourly_image_0" to R.id.hourly_image_0,
        "hourly_temperature_0" to R.id.hourly_temperature_0,
        "daily_row_1" to R.id.daily_row_1,
        "daily_row_temp_bar_1" to R.id.daily_row_temp_bar_1,
        "daily_row_day_1" to R.id.daily_row_day_1,
        "daily_row_image_1" to R.id.daily_row_image_1,
        "daily_row_precipitation_1" to R.id.daily_row_precipitation_1,
        "daily_row_max_temp_1" to R.id.daily_row_max_temp_1,
        "daily_row_min_temp_1" to R.id.daily_row_min_temp_1,
        "hourly_time_1" to R.id.hourly_time_1,
        "hourly_image_1" to R.id.hourly_image_1,
        "hourly_temperature_1" to R.id.hourly_temperature_1,
        "daily_row_2" to R.id.daily_row_2,
        "daily_row_temp_bar_2" to R.id.daily_row_temp_bar_2,
        "daily_row_day_2" to R.id.daily_row_day_2,
        "daily_row_image_2" to R.id.daily_row_image_2,
        "daily_row_precipitation_2" to R.id.daily_row_precipitation_2,
        "daily_row_max_temp_2" to R.id.daily_row_max_temp_2,
        "daily_row_min_temp_2" to R.id.daily_row_min_temp_2,
        "hourly_time_2" to R.id.hourly_time_2,
        "hourly_image_2" to R.id.hourly_image_2,
        "hourly_temperature_2" to R.id.hourly_temperature_2,
        "daily_row_3" to R.id.daily_row_3,
        "daily_row_temp_bar_3" to R.id.daily_row_temp_bar_3,
        "daily_row_day_3" to R.id.daily_row_day_3,
        "daily_row_image_3" to R.id.daily_row_image_3,
        "daily_row_precipitation_3" to R.id.daily_row_precipitation_3,
        "daily_row_max_temp_3" to R.id.daily_row_max_temp_3,
        "daily_row_min_temp_3" to R.id.daily_row_min_temp_3,
        "hourly_time_3" to R.id.hourly_time_3,
        "hourly_image_3" to R.id.hourly_image_3,
        "hourly_temperature_3" to R.id.hourly_temperature_3,
        "daily_row_4" to R.id.daily_row_4,
        "daily_row_temp_bar_4" to R.id.daily_row_temp_bar_4,
        "daily_row_day_4" to R.id.daily_row_day_4,
        "daily_row_image_4" to R.id.daily_row_image_4,
        "daily_row_precipitation_4" to R.id.daily_row_precipitation_4,
        "daily_row_max_temp_4" to R.id.daily_row_max_temp_4,
        "daily_row_min_temp_4" to R.id.daily_row_min_temp_4,
        "hourly_time_4" to R.id.hourly_time_4,
        "hourly_image_4" to R.id.hourly_image_4,
        "hourly_temperature_4" to R.id.hourly_temperature_4,
        "daily_row_5" to R.id.daily_row_5,
        "daily_row_temp_bar_5" to R.id.daily_row_temp_bar_5,
        "daily_row_day_5" to R.id.daily_row_day_5,
        "daily_row_image_5" to R.id.daily_row_image_5,
        "daily_row_precipitation_5" to R.id.daily_row_precipitation_5,
        "daily_row_max_temp_5" to R.id.daily_row_max_temp_5,
        "daily_row_min_temp_5" to R.id.daily_row_min_temp_5,
        "hourly_time_5" to R.id.hourly_time_5,
        "hourly_image_5" to R.id.hourly_image_5,
        "hourly_temperature_5" to R.id.hourly_temperature_5,
    )
}
