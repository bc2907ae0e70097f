package ua.fenvovan.mp.domain.widget

/** Stored, render-ready widget tree. */
data class WidgetSnapshot(
    val instanceId: String,
    val lines: List<WidgetVerseLine>,
    val previousEnabled: Boolean,
    val tap: WidgetTapPayload,
    val appearance: WidgetAppearance,
)
