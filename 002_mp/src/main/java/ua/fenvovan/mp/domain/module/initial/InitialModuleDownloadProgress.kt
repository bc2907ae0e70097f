/*
 * Immutable snapshot of the initial download, with per-stage completion and optional language,
 * module list, current and selected module, and error. Each update returns a copy.
 */
package ua.fenvovan.mp.domain.module.initial

data class InitialModuleDownloadProgress(
    val stages: List<InitialModuleDownloadStageProgress>,
    val systemLanguage: String? = null,
    val moduleDownloads: List<InitialModuleDownloadModuleProgress> = emptyList(),
    val currentModuleDownload: InitialModuleDownloadModuleProgress? = null,
    val selectedBibleModuleAbbreviation: String? = null,
    val errorMessage: String? = null,
) {
    /**
     * Sets only the stages equal to the given one to completed. Every other stage keeps its flag.
     */
    fun withStageCompleted(stage: InitialModuleDownloadStage): InitialModuleDownloadProgress =
        copy(
            stages = stages.map { item ->
                if (item.stage == stage) item.copy(completed = true) else item
            },
        )

    /**
     * Marks each stage at or before the target's enum position as completed and clears the later
     * ones. For example, FINDING_DEFAULT_MODULES (index 2) completes the first three stages and
     * resets the last two.
     */
    fun withStageCompletedUpTo(stage: InitialModuleDownloadStage): InitialModuleDownloadProgress {
        val stageOrder = InitialModuleDownloadStage.entries
        val targetIndex = stageOrder.indexOf(stage)
        return copy(
            stages = stages.map { item ->
                item.copy(completed = stageOrder.indexOf(item.stage) <= targetIndex)
            },
        )
    }

    companion object {
        /**
         * Lists every stage in enum order with none completed. All optional fields keep their
         * defaults.
         */
        fun initial(): InitialModuleDownloadProgress =
            InitialModuleDownloadProgress(
                stages =
                    InitialModuleDownloadStage.entries.map { stage ->
                        InitialModuleDownloadStageProgress(
                            stage = stage,
                            completed = false,
                        )
                    },
            )
    }
}
