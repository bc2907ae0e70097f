package ua.fenvovan.mp.domain.modulehtml

object ModuleHtmlParagraphSpacingCss {
    /** Vertical space between sibling paragraphs / blocks inside commentary & dictionary popups. */
    const val TOP_MARGIN_EM: Float = 0.35f

    /**
     * This must equal TOP_MARGIN_EM, and BLOCK_SPACING_RULES repeats 0.35em literally, so all
     * three change together.
     */
    const val TOP_MARGIN: String = "0.35em"

    /**
     * Block spacing: a top margin of [TOP_MARGIN] between sibling blocks, none on first
     * children and empty blocks, plus fixed spacing for popup headers.
     */
    const val BLOCK_SPACING_RULES: String =
        "p,h1,h2,h3,h4,h5,h6,div,dl,dt,dd{margin:0.35em 0 0 0;padding:0;}" +
            "p:first-child:not(.commentary_header),h1:first-child,h2:first-child,h3:first-child,h4:first-child,h5:first-child,h6:first-child,div:first-child,dl:first-child,dt:first-child,dd:first-child{margin-top:0;}" +
            "p:empty,div:empty{margin:0;padding:0;}" +
            "p.strong_morphology{margin-bottom:0.35em;}" +
            ".commentary_popup_header,.footnote_header{margin:0;padding:0;}" +
            ".dictionary_popup_header{margin:0;padding:0 0 0.35em 0;}"
}
