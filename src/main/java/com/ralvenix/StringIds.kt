package com.ralvenix

/** String resource ids, as the screens name them. */
object StringIds {
    val advancedTab = R.string.advanced
    val beginnerTab = R.string.beginner
    val businessArticleTitle = R.string.business_articles
    val defaultTitle = R.string.articles
    val grammarTitle = R.string.grammar_reading
    val intermediateTab = R.string.intermediate
    val irregularVerbs = R.string.irregular_verbs
    val kidsLessons = R.string.kids_lessons
    val podcasts_title = R.string.podcasts
    val readingWorksheetTitle = R.string.reading_worksheets
    val videoLessons = R.string.grammar_videos
}
