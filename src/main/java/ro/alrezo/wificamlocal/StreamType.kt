/*
 * Two stream kinds a camera can be given: MAIN and SUB.
 */
package ro.alrezo.wificamlocal

enum class StreamType { MAIN, SUB }
