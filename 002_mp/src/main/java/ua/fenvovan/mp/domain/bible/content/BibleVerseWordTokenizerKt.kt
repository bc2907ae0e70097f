package ua.fenvovan.mp.domain.bible.content
