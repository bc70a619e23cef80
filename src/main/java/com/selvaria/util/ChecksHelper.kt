/*
 * Maps a check code from CheckTask to its description string resource; code 0 and any unknown code
 * give the empty string resource.
 */
package com.selvaria.util

import com.selvaria.R_2

object ChecksHelper {
    fun getCheckStringId(typeCheck: Int): Int {
        when (typeCheck) {
            0 -> return R_2.string.empty
            10 -> return R_2.string.checks_desc_1
            20 -> return R_2.string.checks_desc_2
            30 -> return R_2.string.checks_desc_3
            40 -> return R_2.string.checks_desc_4
            50 -> return R_2.string.checks_desc_5
            60 -> return R_2.string.checks_desc_6
            70 -> return R_2.string.checks_desc_7
            80 -> return R_2.string.checks_desc_8
            90 -> return R_2.string.checks_desc_9
            100 -> return R_2.string.checks_desc_10
            110 -> return R_2.string.checks_desc_11
            120 -> return R_2.string.checks_desc_12
            130 -> return R_2.string.checks_desc_13
            else -> {}
        }
        // Any code that is not a multiple of 10 from 10 to 130 ends up here, for example 15 or
        // 140.
        return R_2.string.empty
    }
}
