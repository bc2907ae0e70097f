/*
 * Three workspace grouping choices: MIXED, BIBLE_APART or EACH_TYPE_APART.
 */
package ua.fenvovan.mp.domain.profile.workspace

enum class WorkspaceTypeGrouping { MIXED, BIBLE_APART, EACH_TYPE_APART }
