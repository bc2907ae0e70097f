/*
 * Builds a default appearance style by passing the given string to
 * Material1AppearanceStyleFactory.create.
 */
package ua.fenvovan.mp.common.ui.style

import ua.fenvovan.mp.data.style.Material1AppearanceStyleFactory
import ua.fenvovan.mp.domain.style.AppearanceStyle

object Material1Defaults {
    fun appearanceStyle(now: String = "material-1-default"): AppearanceStyle =
        Material1AppearanceStyleFactory.create(now)
}
