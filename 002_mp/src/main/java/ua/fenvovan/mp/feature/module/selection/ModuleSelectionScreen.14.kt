package ua.fenvovan.mp.feature.module.selection
