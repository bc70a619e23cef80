/*
 * Both classes are empty; neither declares any field.
 */
package com.ralvenix.objects

/** Speech timing of an AI answer; nothing in the app reads its phonemes. */
class TTSRes {
    class Phoneme
}
