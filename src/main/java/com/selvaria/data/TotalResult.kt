package com.selvaria.data

/**
 * checkState is 0 before checks, 40 without the library, 20 if any check hit, else 30.
 */
data class TotalResult( // 는 업데이트된 체크 결과들을 나타냅니다
    val list: List<CheckInfo>,   // 개별 테스트 결과들
    val checkState: Int     // 전체 체크 상태
)
