package ua.fenvovan.mp.feature.bible.balloon

/**
 * Single-slot "last-registered wins" registry for the balloon component's outside-tap dismissal.
 *
 * [register] replaces any previous handler, [unregister] clears it only while it is still the current
 * one, and [dispatch] invokes the current handler, if any.
 */
class BalloonOutsideTapTarget {
    private var handler: (() -> Unit)? = null

    fun register(onOutsideTap: () -> Unit) {
        handler = onOutsideTap
    }

    fun unregister(onOutsideTap: () -> Unit) {
        // Identity check: a late unregister from an older owner must not clear a newer handler.
        // Callers must pass the same lambda instance they registered.
        if (handler === onOutsideTap) handler = null
    }

    fun dispatch() {
        handler?.invoke()
    }
}
