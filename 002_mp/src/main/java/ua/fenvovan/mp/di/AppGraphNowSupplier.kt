package ua.fenvovan.mp.di

/** Supplies the current time string via [AppGraph.now]. */
public class AppGraphNowSupplier(
    private val receiver: AppGraph,
) : () -> String {
    /**
     * Evaluated on each invocation and never cached by this class.
     */
    override fun invoke(): String = receiver.now()
}
