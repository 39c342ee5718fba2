package widget

/** The layout a widget draws, the width its temperature bars are sized by, and its daily rows (end exclusive). */
data class WidgetLayout(
    val layoutId: Int,
    val width: Int,
    val dailyRowStart: Int,
    val dailyRowEnd: Int
)
