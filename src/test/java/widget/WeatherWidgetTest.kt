/*
 * Robolectric tests that render WeatherWidget through the shadow AppWidgetManager and read the
 * resulting views. setUp stores a full weather snapshot, stamped with the current hour and minute,
 * in the shared-preferences file the widget reads; each test then changes single keys or the
 * widget's size before placing a widget. Stale or missing data is detected by the absence of
 * location_title, since the loading layout lacks it. Refresh requests are counted as broadcasts to
 * HomeWidgetBackgroundReceiver with the weather update URI. Row count and temperature-bar width
 * are checked against the min width and max height options.
 */
package widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ruivop.realweather.MainActivity
import com.ruivop.realweather.R
import es.antonborri.home_widget.HomeWidgetBackgroundReceiver
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAppWidgetManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WeatherWidgetTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    private val host: ShadowAppWidgetManager = shadowOf(manager)
    private val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // Makes the host rebuild views on each update instead of applying new RemoteViews onto the
        // old views, so getViewFor shows only the latest drawing.
        host.setAlwaysRecreateViewsDuringUpdate(true)
        // Stamping the data with the current hour and minute makes it fresh; the stale-data tests
        // overwrite these two ints.
        val now = Calendar.getInstance()
        // Only day 1 and hour 2 are filled, so other rows show their defaults, such as "--".
        prefs.edit().putString("_is_loading", "false").putString("_place", "Lisbon")
            .putInt("_updated_hour", now.get(Calendar.HOUR_OF_DAY)).putInt("_updated_minute", now.get(Calendar.MINUTE))
            .putString("_current_temperature", "21°").putString("_current_weather_description", "Sunny")
            .putString("_current_temperature_max_min", "24° / 14°").putString("_current_weather_logo", "images/sunny.png")
            .putString("_daily_1_name", "Sun").putString("_daily_1_min_temperature", "13°")
            .putString("_daily_1_max_temperature", "22°").putString("_hourly_2_time", "16:00")
            .putString("_hourly_2_temperature", "22°").putInt("_current_background_index", 3).commit()
    }

    private fun options(width: Int, height: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height)
    }

    /** Places the widget with a size and lets the launcher's update run; returns what it shows. */
    private fun place(width: Int = 320, height: Int = 400): View {
        // Starts with the loading layout; createWidget already runs onUpdate once, before any size
        // is known.
        val id = host.createWidget(WeatherWidget::class.java, R.layout.home_widget_loading)
        manager.updateAppWidgetOptions(id, options(width, height))
        // This second onUpdate sees the options set just above, so the returned view is drawn for
        // width × height.
        host.getAppWidgetProviderFor(id).onUpdate(context, manager, intArrayOf(id))
        return host.getViewFor(id)
    }

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun View.bar(row: Int) =
        (requireViewById<ImageView>(WeatherWidget().viewIds["daily_row_temp_bar_$row"]!!).drawable as BitmapDrawable?)?.bitmap
    private fun View.shownRows() = (0..5).filter {
        requireViewById<View>(WeatherWidget().viewIds["daily_row_$it"]!!).visibility == View.VISIBLE
    }
    /**
     * Reads the colour of the top-left pixel of the root's background bitmap.
     */
    private fun View.backgroundColor() = (background as BitmapDrawable).bitmap.getPixel(0, 0)
    private fun refreshes() = shadowOf(context).broadcastIntents.filter {
        it.component?.className == HomeWidgetBackgroundReceiver::class.java.name &&
            it.data.toString() == "homeWidget://update?type=weather"
    }

    @Test
    fun onUpdateDrawsFreshDataAndRefreshesStaleData() {
        // createWidget runs the provider's onUpdate for the new widget, as the launcher does.
        val fresh = host.createWidget(WeatherWidget::class.java, R.layout.home_widget_loading)
        assertEquals("Lisbon", host.getViewFor(fresh).text(R.id.location_title))
        assertTrue(refreshes().isEmpty())

        // Data stamped one hour earlier is stale: exactly one refresh broadcast is sent and the
        // loading layout, without location_title, is shown.
        prefs.edit().putInt("_updated_hour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - 1).commit()
        val stale = host.createWidget(WeatherWidget::class.java, R.layout.home_widget_loading)
        assertEquals(1, refreshes().size)
        assertNull(host.getViewFor(stale).findViewById(R.id.location_title))

        // Data from yesterday at a later clock time is stale too.
        val yesterday = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -23) }
        prefs.edit().putInt("_updated_hour", yesterday.get(Calendar.HOUR_OF_DAY))
            .putInt("_updated_minute", yesterday.get(Calendar.MINUTE)).commit()
        // Going back 23 hours lands one hour later on the clock, so comparing only the hour and
        // minute would treat this data as fresh; a second broadcast shows it does not.
        host.createWidget(WeatherWidget::class.java, R.layout.home_widget_loading)
        assertEquals(2, refreshes().size)
    }

    @Test
    fun optionsChangeRedrawsForTheNewSize() {
        val id = host.createWidget(WeatherWidget::class.java, R.layout.home_widget_loading)
        // At 120 × 222 only rows 0 and 1 are shown and no bar is drawn; at 200 × 400 all six rows
        // are shown and the bar is 1.5 × 200 − 200 = 100 px wide.
        host.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(context, manager, id, options(120, 222))
        val small = host.getViewFor(id)
        assertEquals(listOf(0, 1), small.shownRows())
        assertNull(small.bar(1))

        host.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(context, manager, id, options(200, 400))
        val large = host.getViewFor(id)
        assertEquals((0..5).toList(), large.shownRows())
        assertEquals(100, large.bar(1)!!.width)
    }

    @Test
    fun fullLayoutShowsStoredWeatherAndItsControlsWork() {
        val view = place()
        assertEquals("21°", view.text(R.id.current_temperature))
        assertEquals("Sunny", view.text(R.id.weather_description))
        assertEquals("24° / 14°", view.text(R.id.current_max_min))
        // Pixel (16, 16) of the icon stored for images/sunny.png is amber.
        assertEquals(Color.rgb(0xFF, 0xC1, 0x07), (view.requireViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap.getPixel(16, 16))
        assertEquals("Sun", view.text(R.id.daily_row_day_1))
        assertEquals("13°", view.text(R.id.daily_row_min_temp_1))
        assertEquals("22°", view.text(R.id.daily_row_max_temp_1))
        // Day 2 has no stored name, so it shows "--"; day 1 has no stored precipitation, so it
        // shows an empty string.
        assertEquals("--", view.text(R.id.daily_row_day_2))
        assertEquals("", view.text(R.id.daily_row_precipitation_1))
        assertEquals("16:00", view.text(R.id.hourly_time_2))
        assertEquals("22°", view.text(R.id.hourly_temperature_2))
        // Background index 3 gives 0xB71C1C, the same colour as entry 3 in
        // backgroundIndexPicksItsDrawable.
        assertEquals(Color.rgb(0xB7, 0x1C, 0x1C), view.backgroundColor())

        // A click on the root opens MainActivity, while the update button sends one refresh
        // broadcast.
        view.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        view.requireViewById<View>(R.id.widget_update_button).performClick()
        assertEquals(1, refreshes().size)
    }

    @Test
    fun loadingLayoutUntilLoadingIsOver() {
        // With no _is_loading key the loading layout is shown, yet it still uses the stored
        // background.
        prefs.edit().remove("_is_loading").commit()
        val missing = place()
        assertNull(missing.findViewById(R.id.location_title))
        assertEquals(Color.rgb(0xB7, 0x1C, 0x1C), missing.backgroundColor())
        prefs.edit().putString("_is_loading", "true").commit()
        assertNull(place().findViewById(R.id.location_title))
    }

    @Test
    fun backgroundIndexPicksItsDrawable() {
        val colors = listOf(0x0D47A1, 0x1B5E20, 0x4A148C, 0xB71C1C, 0x37474F, 0x3E2723)
        colors.forEachIndexed { index, rgb ->
            prefs.edit().putInt("_current_background_index", index).commit()
            // The drawables are opaque, so the expected pixel is the RGB value with alpha 0xFF
            // added.
            assertEquals(rgb or (0xFF shl 24), place().backgroundColor())
        }
        // Index 6 is past the six drawables and leaves the root with no background.
        prefs.edit().putInt("_current_background_index", 6).commit()
        assertNull(place().background)
    }

    @Test
    fun temperatureBarRules() {
        // Width 134 is the narrowest layout that still gets a bar (1.5 * 134 - 200 = 1 px).
        assertEquals(1, place(width = 134).bar(1)!!.width)
        // Width 133 gives 1.5 × 133 − 200 = −0.5 px, so no bar is drawn.
        assertNull(place(width = 133).bar(1))

        // Absolute range 0..10 with a day of 2..7 on a 100 px bar: the gradient covers px 20..70 over the track.
        prefs.edit().putString("_daily_absolute_min", "0").putString("_daily_absolute_max", "10")
            .putString("_daily_1_min_temperature_double", "2").putString("_daily_1_max_temperature_double", "7")
            .putString("_daily_1_colors", "#FF0000FF #FF0000FF").commit()
        val bar = place(width = 200).bar(1)!!
        // Along row y = 7, x = 10 falls before the day's 20..70 span and x = 80 after it, both
        // showing the faint track at alpha 0x27; x = 45 falls inside and is drawn at full alpha.
        assertEquals(listOf(0x27, 0xFF, 0x27), listOf(10, 45, 80).map { Color.alpha(bar.getPixel(it, 7)) })

        prefs.edit().putString("_daily_1_colors", "#FF0000FF blue-ish").commit()
        // Any colour token that is not valid, here "blue-ish", makes place() throw
        // IllegalArgumentException, as Color.parseColor does for unknown colours.
        assertThrows(IllegalArgumentException::class.java) { place() }
    }
}
