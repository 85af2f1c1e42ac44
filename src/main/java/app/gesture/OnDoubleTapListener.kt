/*
 * Declares an empty interface whose instances DoubleTapDetector takes as its listener.
 */
package app.gesture

interface OnDoubleTapListener
