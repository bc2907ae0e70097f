@file:JvmName("DebouncedProfileSettingsWriterKt")

package ua.fenvovan.mp.data.profile

/** Default save delay for [DebouncedProfileSettingsWriter]. */
const val SETTINGS_SAVE_DELAY_MILLIS = 2000L
