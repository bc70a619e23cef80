/*
 * Function object that inflates ActivityWordsBinding from a LayoutInflater, for any code that
 * expects an inflater function.
 */
package com.ralvenix

import com.ralvenix.databinding.ActivityWordsBinding

import android.view.LayoutInflater

object WordsBindingInflater : (LayoutInflater) -> ActivityWordsBinding {
    override fun invoke(inflater: LayoutInflater): ActivityWordsBinding {
        return ActivityWordsBinding.inflate(inflater)
    }
}
