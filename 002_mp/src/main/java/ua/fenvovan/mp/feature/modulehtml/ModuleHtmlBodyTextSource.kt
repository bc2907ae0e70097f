/*
 * Names the kind of text a module HTML body shows; ModuleHtmlBodyContent defaults to STUDY.
 */
package ua.fenvovan.mp.feature.modulehtml

enum class ModuleHtmlBodyTextSource {
    STUDY,
    BIBLE,
}
