/*
 * Defines one callback that takes a nullable list of ids and a nullable, untyped extra.
 */
package com.ralvenix

/** A pick from a list: the picked ids ([ids] first is the one) and what else goes with it (a name). */
interface TeacherPickListener {
    fun onSelected(ids: ArrayList<String?>?, more: Any?)
}
