package com.ralvenix.fragments

import android.webkit.ValueCallback

import com.ralvenix.utils.AppLogger

class ArticleValueCallback(val fragment: ArticleFragment) : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        processPageText(value)
    }
    // Cleans the page text and splits it into the words used for speech progress
    private fun processPageText(text: String) {
        AppLogger.log("content", text)
        // evaluateJavascript returns JSON-encoded text, so line breaks arrive as a literal
        // backslash-n. They are replaced with spaces before splitting.
        fragment.articleText = text.replace("Read the article below.","")
        fragment.articleText=fragment.articleText.replace("\\n"," ")
        fragment.words = fragment.articleText.split(" ")
    }

}
