/*
 * Builds one lazily filled map per resource kind, keyed by resource name, by handing a fresh
 * mutable map to each per-file collector function. Each collector puts its own entries into that
 * shared map. The map is built once, on first access, and reused after that. The calls do not run
 * in numeric order, which matters only if two collectors put the same key: the later put wins.
 * String arrays and fonts have no collectors, so their maps stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package ua.fenvovan.mp.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Only one drawable collector is called, so this map holds exactly the entries that
 * _collectCommonMainDrawable0Resources puts.
 */
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().also { map ->
        _collectCommonMainDrawable0Resources(map)
    }
}

/**
 * The string entries are split across many collectors. A new collector file adds nothing to this
 * map unless its call is also added here.
 */
public val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().also { map ->
        _collectCommonMainString0Resources(map)
        _collectCommonMainString10Resources(map)
        _collectCommonMainString11Resources(map)
        _collectCommonMainString12Resources(map)
        _collectCommonMainString13Resources(map)
        _collectCommonMainString14Resources(map)
        _collectCommonMainString15Resources(map)
        _collectCommonMainString16Resources(map)
        _collectCommonMainString17Resources(map)
        _collectCommonMainString18Resources(map)
        _collectCommonMainString19Resources(map)
        _collectCommonMainString1Resources(map)
        _collectCommonMainString20Resources(map)
        _collectCommonMainString21Resources(map)
        _collectCommonMainString22Resources(map)
        _collectCommonMainString2Resources(map)
        _collectCommonMainString3Resources(map)
        _collectCommonMainString4Resources(map)
        _collectCommonMainString5Resources(map)
        _collectCommonMainString6Resources(map)
        _collectCommonMainString7Resources(map)
        _collectCommonMainString8Resources(map)
        _collectCommonMainString9Resources(map)
    }
}

/**
 * No collector is called here, so the map stays empty on every access.
 */
public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>().also { map ->
    }
}

public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().also { map ->
        _collectCommonMainPlurals0Resources(map)
    }
}

/**
 * Like the string array map, this stays empty because no collector fills it.
 */
public val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().also { map ->
    }
}
