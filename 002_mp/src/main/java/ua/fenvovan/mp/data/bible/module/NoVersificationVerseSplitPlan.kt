package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.versification.VersificationVerseSplitPlan

// Default verse split plan provider: never supplies a plan.
internal val noVersificationVerseSplitPlan: suspend (String, Int, Int, Int) -> VersificationVerseSplitPlan? =
    { _, _, _, _ -> null }
