/*
 * Moves one set of device-local values between two stores: the workspace, note and memorize
 * sections of ProfilePrefs, and five display fields of DeviceAppState. capture reads from both
 * stores into one value: it starts from defaults, then overlays values from prefs, then from
 * appState. The two appliedTo overloads write the values back, each into a copy of its own store.
 * Because withPrefsFrom and withAppStateFrom set disjoint fields, their order does not change the
 * result. withoutDeviceValues resets only the prefs-side fields to their common defaults.
 */
package ua.fenvovan.mp.domain.profile

import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.FindInBibleBookPanelRelativePosition
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dashboard.DashboardArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPreferences

/**
 * User-adjustable device-local settings that can be captured from and applied to
 * profile preferences and the device app state.
 */
data class ProfileDeviceSettings(
	val showMenuTab: Boolean,
	val showWindowResizeGrips: Boolean,
	val showMaximizedBibleNormalizationButton: Boolean,
	val controlPanel: ControlPanelPreferences,
	val mainMenuArrangement: MainMenuArrangement,
	val dashboardArrangement: DashboardArrangement,
	val bibleWindowControlButtons: BibleWindowControlButtonArrangement,
	val commentaryWindowControlButtons: CommentaryWindowControlButtonArrangement,
	val dictionaryWindowControlButtons: DictionaryWindowControlButtonArrangement,
	val noteWindowControlButtons: NoteWindowControlButtonArrangement,
	val noteFormattingControlButtons: NoteFormattingControlButtonArrangement,
	val bibleActionModeButtons: BibleActionModeButtonArrangements,
	val notesSelectListAreaPercentage: Float,
	val memorizeReminderEnabled: Boolean,
	val memorizeReminderHour: Int,
	val memorizeReminderMinute: Int,
	val contentScalePercentage: Int,
	val notesContentScalePercentage: Int?,
	val interfaceScalePercentage: Int,
	val wideWindowTextContentMaxWidthDp: Float?,
	val findInBibleBookPanelPosition: FindInBibleBookPanelRelativePosition?,
) {
	/**
	 * Returns a copy of prefs with the sixteen prefs-side fields set from this instance: twelve
	 * workspace fields, one note field and three memorize fields. Any other fields in those
	 * sections, and all other sections of prefs, keep their values from prefs. The five display
	 * fields are not written here.
	 */
	fun appliedTo(prefs: ProfilePrefs): ProfilePrefs = prefs.copy(
		workspace = prefs.workspace.copy(
			showMenuTab = showMenuTab,
			showWindowResizeGrips = showWindowResizeGrips,
			showMaximizedBibleNormalizationButton = showMaximizedBibleNormalizationButton,
			controlPanel = controlPanel,
			mainMenuArrangement = mainMenuArrangement,
			dashboardArrangement = dashboardArrangement,
			bibleWindowControlButtons = bibleWindowControlButtons,
			commentaryWindowControlButtons = commentaryWindowControlButtons,
			dictionaryWindowControlButtons = dictionaryWindowControlButtons,
			noteWindowControlButtons = noteWindowControlButtons,
			noteFormattingControlButtons = noteFormattingControlButtons,
			bibleActionModeButtons = bibleActionModeButtons,
		),
		note = prefs.note.copy(
			notesSelectListAreaPercentage = notesSelectListAreaPercentage,
		),
		memorize = prefs.memorize.copy(
			reminderEnabled = memorizeReminderEnabled,
			reminderHour = memorizeReminderHour,
			reminderMinute = memorizeReminderMinute,
		),
	)

	/**
	 * Writes only the five display fields. The nullable ones are copied as they are, so a null
	 * here replaces a non-null value in appState.
	 */
	fun appliedTo(appState: DeviceAppState): DeviceAppState = appState.copy(
		contentScalePercentage = contentScalePercentage,
		notesContentScalePercentage = notesContentScalePercentage,
		interfaceScalePercentage = interfaceScalePercentage,
		wideWindowTextContentMaxWidthDp = wideWindowTextContentMaxWidthDp,
		findInBibleBookPanelPosition = findInBibleBookPanelPosition,
	)

	/**
	 * Mirrors appliedTo(prefs) field for field, so for any prefs p, withPrefsFrom(p).appliedTo(p)
	 * leaves those sixteen fields in p unchanged. The five display fields keep this instance's
	 * values.
	 */
	fun withPrefsFrom(prefs: ProfilePrefs): ProfileDeviceSettings = copy(
		showMenuTab = prefs.workspace.showMenuTab,
		showWindowResizeGrips = prefs.workspace.showWindowResizeGrips,
		showMaximizedBibleNormalizationButton = prefs.workspace.showMaximizedBibleNormalizationButton,
		controlPanel = prefs.workspace.controlPanel,
		mainMenuArrangement = prefs.workspace.mainMenuArrangement,
		dashboardArrangement = prefs.workspace.dashboardArrangement,
		bibleWindowControlButtons = prefs.workspace.bibleWindowControlButtons,
		commentaryWindowControlButtons = prefs.workspace.commentaryWindowControlButtons,
		dictionaryWindowControlButtons = prefs.workspace.dictionaryWindowControlButtons,
		noteWindowControlButtons = prefs.workspace.noteWindowControlButtons,
		noteFormattingControlButtons = prefs.workspace.noteFormattingControlButtons,
		bibleActionModeButtons = prefs.workspace.bibleActionModeButtons,
		notesSelectListAreaPercentage = prefs.note.notesSelectListAreaPercentage,
		memorizeReminderEnabled = prefs.memorize.reminderEnabled,
		memorizeReminderHour = prefs.memorize.reminderHour,
		memorizeReminderMinute = prefs.memorize.reminderMinute,
	)

	/**
	 * Mirrors appliedTo(appState) for the five display fields and keeps the sixteen prefs-side
	 * fields of this instance.
	 */
	fun withAppStateFrom(appState: DeviceAppState): ProfileDeviceSettings = copy(
		contentScalePercentage = appState.contentScalePercentage,
		notesContentScalePercentage = appState.notesContentScalePercentage,
		interfaceScalePercentage = appState.interfaceScalePercentage,
		wideWindowTextContentMaxWidthDp = appState.wideWindowTextContentMaxWidthDp,
		findInBibleBookPanelPosition = appState.findInBibleBookPanelPosition,
	)

	companion object {
		// The two overlays together set all twenty-one fields, so the result holds no default
		// values. fromDefaults only supplies a complete instance to copy from.
		fun capture(prefs: ProfilePrefs, appState: DeviceAppState): ProfileDeviceSettings =
			fromDefaults()
				.withPrefsFrom(prefs)
				.withAppStateFrom(appState)

		// The result holds common defaults in the sixteen prefs-side fields and keeps everything
		// else from prefs. The display-field defaults built by fromDefaults are not used on this
		// path.
		fun withoutDeviceValues(prefs: ProfilePrefs): ProfilePrefs =
			fromDefaults().appliedTo(prefs)

		// Takes the prefs-side values from ProfilePrefsDefaults.common and the display values from
		// DeviceAppState's constructor defaults.
		private fun fromDefaults(): ProfileDeviceSettings {
			val defaults = ProfilePrefsDefaults.common
			// Built only to read its default values for the five display fields. Its updatedAt is
			// never read.
			val appDefaults = DeviceAppState(updatedAt = "")
			// A new device field must be added here and in both appliedTo and both withXFrom
			// functions, and the four functions must agree on it. If one is missed, the field
			// silently keeps its default or is dropped between the stores.
			return ProfileDeviceSettings(
				showMenuTab = defaults.workspace.showMenuTab,
				showWindowResizeGrips = defaults.workspace.showWindowResizeGrips,
				showMaximizedBibleNormalizationButton = defaults.workspace.showMaximizedBibleNormalizationButton,
				controlPanel = defaults.workspace.controlPanel,
				mainMenuArrangement = defaults.workspace.mainMenuArrangement,
				dashboardArrangement = defaults.workspace.dashboardArrangement,
				bibleWindowControlButtons = defaults.workspace.bibleWindowControlButtons,
				commentaryWindowControlButtons = defaults.workspace.commentaryWindowControlButtons,
				dictionaryWindowControlButtons = defaults.workspace.dictionaryWindowControlButtons,
				noteWindowControlButtons = defaults.workspace.noteWindowControlButtons,
				noteFormattingControlButtons = defaults.workspace.noteFormattingControlButtons,
				bibleActionModeButtons = defaults.workspace.bibleActionModeButtons,
				notesSelectListAreaPercentage = defaults.note.notesSelectListAreaPercentage,
				memorizeReminderEnabled = defaults.memorize.reminderEnabled,
				memorizeReminderHour = defaults.memorize.reminderHour,
				memorizeReminderMinute = defaults.memorize.reminderMinute,
				contentScalePercentage = appDefaults.contentScalePercentage,
				notesContentScalePercentage = appDefaults.notesContentScalePercentage,
				interfaceScalePercentage = appDefaults.interfaceScalePercentage,
				wideWindowTextContentMaxWidthDp = appDefaults.wideWindowTextContentMaxWidthDp,
				findInBibleBookPanelPosition = appDefaults.findInBibleBookPanelPosition,
			)
		}
	}
}
