/*
 * Supplies a new-word click callback whose handler ignores the position.
 */
package com.ralvenix

import adapters.NewWordAdapter

class NewWordClickListener :NewWordAdapter.OnNewWordClickListener {
    override fun onNewWordClick(position: Int) {
    }

}
