/*
 * Orders word responses by id, highest first, by passing the arguments to compareValues swapped;
 * ids 3, 7 and 5 sort as 7, 5, 3.
 */
package com.ralvenix

import com.ralvenix.objects.WordRes

/**
 * Sorts by id descending, because o2's id is compared against o1's.
 */
class ResponseIdDescendingComparator : Comparator<WordRes.Response> {
    override fun compare(o1: WordRes.Response, o2: WordRes.Response): Int {
        return compareValues(o2.id, o1.id)
    }
}
