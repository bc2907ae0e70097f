/*
 * Loads the dictionary indexing title from Compose string resources, and is a suspend function
 * because getString itself suspends.
 */
package ua.fenvovan.mp.di

import org.jetbrains.compose.resources.getString
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.title_words_dictionaries_indexing

suspend fun loadDictionaryIndexingTitle(): String = getString(Res.string.title_words_dictionaries_indexing)
