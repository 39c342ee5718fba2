package widget

import com.ruivop.realweather.R

/** The home-screen weather widget: as many daily rows as fit below the header and the hourly slots. */
class WeatherWidget : BaseWeatherWidget() {

    override fun getWidgetType(): String = "weather"

    override fun getLayoutConfig(width: Int, height: Int): WidgetLayout =
        WidgetLayout(R.layout.weather_widget, width, 0, ((height - 150) / 30).coerceIn(0, 6))
}
