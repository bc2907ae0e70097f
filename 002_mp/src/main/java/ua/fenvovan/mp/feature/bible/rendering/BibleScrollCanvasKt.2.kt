package ua.fenvovan.mp.feature.bible.rendering
