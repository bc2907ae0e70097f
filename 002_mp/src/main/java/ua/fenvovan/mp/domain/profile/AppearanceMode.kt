package ua.fenvovan.mp.domain.profile

/** Whether the UI uses the day theme, the night theme, or follows the system setting. */
enum class AppearanceMode { DAY, NIGHT, SYSTEM }
