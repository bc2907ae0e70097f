/*
 * Stages in declaration order. withStageCompletedUpTo relies on this order.
 */
package ua.fenvovan.mp.domain.module.initial

enum class InitialModuleDownloadStage {
    DOWNLOADING_REGISTRY,
    DETERMINING_SYSTEM_LANGUAGE,
    FINDING_DEFAULT_MODULES,
    DOWNLOADING_MODULES,
    OPENING_BIBLE_MODULE,
}
