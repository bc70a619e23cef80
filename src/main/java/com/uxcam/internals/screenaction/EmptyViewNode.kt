/*
 * Tree node with no children: its child sequence is always empty.
 */
package com.uxcam.internals.screenaction

internal class EmptyViewNode(message: String) : ViewTreeNode() {
    override fun getChildren(): Sequence<ViewTreeNode> = emptySequence()
}
