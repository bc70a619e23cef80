package com.ralvenix.fragments

import com.ralvenix.databinding.FragArticleBinding

import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * Forwards the inflater, parent and attach flag unchanged to the generated binding's inflate.
 */
object ArticleBindingInflater : (LayoutInflater, ViewGroup?, Boolean) -> FragArticleBinding {
    override fun invoke(p1: LayoutInflater, p2: ViewGroup?, p3: Boolean): FragArticleBinding {
        return FragArticleBinding.inflate(p1, p2, p3)
    }
}
