/*
 * Wraps a view model's sharePreviewText as a one-argument function bound to that view model. It
 * carries the member's name and JVM signature, so it presents itself as that bound member
 * reference.
 */
package ua.fenvovan.mp.feature.crossreference

import kotlin.jvm.internal.FunctionReferenceImpl

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings

private class SharePreviewTextReference(
    receiver: CrossReferencesForVerseViewModel,
) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ receiver,
    /* owner = */ CrossReferencesForVerseViewModel::class.java,
    /* name = */ "sharePreviewText",
    /* signature = */ "sharePreviewText(Lua/fenvovan/mp/domain/bible/sharing/VersesSharingSettings;)Ljava/lang/String;",
    /* flags = */ 0,
), (VersesSharingSettings) -> String {
    /**
     * Casts the stored receiver back; the constructor always supplies a view model.
     */
    override fun invoke(p0: VersesSharingSettings): String =
        (receiver as CrossReferencesForVerseViewModel).sharePreviewText(p0)
}
