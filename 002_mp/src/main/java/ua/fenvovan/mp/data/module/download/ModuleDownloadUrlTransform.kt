package ua.fenvovan.mp.data.module.download
