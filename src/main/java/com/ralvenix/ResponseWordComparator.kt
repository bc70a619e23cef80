/*
 * Sorts WordRes.Response items alphabetically by their english field, comparing lowercased copies
 * so letter case does not affect the order.
 */
package com.ralvenix

import com.ralvenix.objects.WordRes

class ResponseWordComparator : Comparator<WordRes.Response> {
    override fun compare(o1: WordRes.Response, o2: WordRes.Response): Int {
        return compareValues(o1.english.lowercase(), o2.english.lowercase())
    }
}
