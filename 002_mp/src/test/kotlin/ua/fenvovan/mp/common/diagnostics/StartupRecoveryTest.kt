package ua.fenvovan.mp.common.diagnostics

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import ua.fenvovan.mp.common.port.stub.InMemoryKeyValueStorage

/** Job 3, startup recovery: when a hung or crash-looping start offers the recovery screen. */
class StartupRecoveryTest {
    private var now = 100_000L
    private val storage = InMemoryKeyValueStorage()
    private val coordinator = StartupRecoveryCoordinator(storage) { now }

    @Test
    fun firstEverStartIsNeverOfferedRecovery() {
        coordinator.markStartupAttemptBegan()
        coordinator.markStartupAttemptBegan()
        now += 60_000L
        assertNull(coordinator.describeRecoveryOffer())
    }

    @Test
    fun hangOrCrashLoopOffersRecoveryAndSuccessClearsIt() {
        coordinator.markStartupCompletedSuccessfully()

        // One start that is still running after less than 15 s: no offer yet.
        coordinator.markStartupAttemptBegan()
        now += 3_000L
        assertNull(coordinator.describeRecoveryOffer())
        // The same start hanging for 15 s.
        now += 12_000L
        assertEquals(StartupRecoveryOfferKind.INCOMPLETE_STARTUP, coordinator.describeRecoveryOffer()?.kind)

        // A second start after the first died unfinished: crash loop, offered at once.
        coordinator.markStartupAttemptBegan()
        assertEquals(StartupRecoveryOfferKind.INCOMPLETE_STARTUP, coordinator.describeRecoveryOffer()?.kind)

        coordinator.markStartupCompletedSuccessfully()
        assertNull(coordinator.describeRecoveryOffer())
        // A start after a cleanly finished one counts as the first unfinished attempt again.
        coordinator.markStartupAttemptBegan()
        assertNull(coordinator.describeRecoveryOffer())
    }
}
