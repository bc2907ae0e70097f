/*
 * Names the two directions a horizontal swipe can take.
 */
package ua.fenvovan.mp.domain.profile.bible

enum class HorizontalSwipeDirection { LEFT, RIGHT }
