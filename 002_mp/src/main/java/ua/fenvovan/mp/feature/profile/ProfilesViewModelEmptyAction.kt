package ua.fenvovan.mp.feature.profile

// Пустое действие: ничего не делает и не трогает стейт
internal suspend fun runEmptyProfilesAction() = Unit
