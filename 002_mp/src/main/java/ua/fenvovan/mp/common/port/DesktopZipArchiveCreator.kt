/*
 * Desktop zip creator that forwards every ZipArchiveCreator call to a
 * ZipOutputStreamArchiveCreator.
 */
package ua.fenvovan.mp.common.port

class DesktopZipArchiveCreator : ZipArchiveCreator by ZipOutputStreamArchiveCreator()
