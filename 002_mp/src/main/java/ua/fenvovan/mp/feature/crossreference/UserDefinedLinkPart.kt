/*
 * Two values, START and END, naming the ends of a link.
 */
package ua.fenvovan.mp.feature.crossreference

enum class UserDefinedLinkPart { START, END }
