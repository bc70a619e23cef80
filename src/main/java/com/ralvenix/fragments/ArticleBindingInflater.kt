/*
 * Function object that passes the inflater, parent and attach flag straight to
 * FragArticleBinding.inflate. ArticleFragment uses it as its bindingInflater.
 */
package com.ralvenix.fragments

import com.ralvenix.databinding.FragArticleBinding

import android.view.LayoutInflater
import android.view.ViewGroup

object ArticleBindingInflater : (LayoutInflater, ViewGroup?, Boolean) -> FragArticleBinding {
    override fun invoke(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragArticleBinding {
        return FragArticleBinding.inflate(inflater, parent, attachToParent)
    }
}
