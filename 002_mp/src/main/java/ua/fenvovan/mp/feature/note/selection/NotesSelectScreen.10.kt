package ua.fenvovan.mp.feature.note.selection
