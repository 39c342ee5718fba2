/*
 * A Robolectric test with native graphics that renders the home-screen weather widget once, using
 * input and size taken from the system properties widget.input, widget.width and widget.height so
 * it can be run on other data from the command line. The order of steps matters: preferences are
 * committed first, then the widget is created and given its size, and only then is onUpdate
 * called, so the provider renders from the stored values at the requested size. The view tree read
 * back afterwards is measured and laid out by hand before its texts are printed and it is drawn.
 */
package example

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ruivop.realweather.R
import java.io.File
import java.util.Calendar
import java.util.Properties
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import widget.WeatherWidget

/**
 * The start: plays the launcher's part. It stores the input file as HomeWidgetPreferences, places the widget
 * with a size, lets its onUpdate run, prints the texts it shows and draws it to target/widget.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetExample {

    @Test
    fun run() {
        // A relative path is resolved against the JVM working directory.
        val input = System.getProperty("widget.input", "example/weather.properties")
        // Sizes are in dp; a non-numeric property makes toInt throw NumberFormatException.
        val widthDp = System.getProperty("widget.width", "320").toInt()
        val heightDp = System.getProperty("widget.height", "300").toInt()
        val context = RuntimeEnvironment.getApplication()

        val values = Properties().apply { File(input).reader().use { load(it) } }
        // The literal value "now" is replaced from this one snapshot, so the hour and minute come
        // from the same instant.
        val now = Calendar.getInstance()
        val editor = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
        for (key in values.stringPropertyNames()) {
            val value = values.getProperty(key)
            // Three keys are stored as Int and every other key as String; for example,
            // _updated_hour=now at 14:05 stores 14. A value that is neither "now" nor numeric
            // throws.
            when (key) {
                "_updated_hour" -> editor.putInt(key, if (value == "now") now.get(Calendar.HOUR_OF_DAY) else value.toInt())
                "_updated_minute" -> editor.putInt(key, if (value == "now") now.get(Calendar.MINUTE) else value.toInt())
                "_current_background_index" -> editor.putInt(key, value.toInt())
                else -> editor.putString(key, value)
            }
        }
        // commit writes synchronously, so the values are in place before onUpdate reads them.
        editor.commit()

        val manager = AppWidgetManager.getInstance(context)
        val host = shadowOf(manager)
        // Recreating the views on each update makes getViewFor return the tree built by the last
        // update.
        host.setAlwaysRecreateViewsDuringUpdate(true)
        val id = host.createWidget(WeatherWidget::class.java, R.layout.home_widget_loading)
        // Minimum and maximum are set to the same value, so either bound the provider reads gives
        // the same size.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
        })
        host.getAppWidgetProviderFor(id).onUpdate(context, manager, intArrayOf(id))

        val view = host.getViewFor(id)
        val density = context.resources.displayMetrics.density
        // For example, 320 dp at density 2.0 gives 640 px; the fraction is truncated.
        val width = (widthDp * density).toInt()
        val height = (heightDp * density).toInt()
        // EXACTLY forces the root to this size whatever its layout params ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        printTexts(view)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The target directory must already exist; otherwise outputStream throws
        // FileNotFoundException.
        val out = File("target/widget.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Widget drawn to ${out.absolutePath}")
    }

    private fun printTexts(view: View) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) {
            // A view with an id is printed under its resource entry name; one without an id is
            // printed as "text".
            val name = if (view.id == View.NO_ID) "text" else view.resources.getResourceEntryName(view.id)
            println("$name: ${view.text}")
        }
        // Children are visited in order, so the output is depth-first pre-order.
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
