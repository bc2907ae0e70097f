/*
 * Screen orientation lock, and how a portrait or landscape menu choice toggles it.
 */
package ua.fenvovan.mp.domain.profile

enum class ScreenOrientationLock {
    SYSTEM,
    PORTRAIT,
    LANDSCAPE;

    fun afterSelecting(selection: ScreenOrientationLock): ScreenOrientationLock {
        require(selection == PORTRAIT || selection == LANDSCAPE) {
            "Menu selection must be PORTRAIT or LANDSCAPE, was $selection"
        }
        // Picking the current lock again releases it: PORTRAIT then PORTRAIT gives SYSTEM, and
        // SYSTEM then LANDSCAPE gives LANDSCAPE.
        return if (this == selection) SYSTEM else selection
    }
}
