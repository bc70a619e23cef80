package com.selvaria.data

/**
 * state stays null until its check runs; typeCheck is a code from 10 to 130.
 */
data class CheckInfo( // 는 체크 결과들을 나타냅니다
    var state: Boolean?,          // 체크 결과
    var typeCheck: Int         // 종류
)
