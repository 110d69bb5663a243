/*
 * ContentSource gives list UI indexed and keyed access to items; asSource adapts a
 * LazyPagingItems, where reading an index also lets paging load further pages.
 */
package org.cyvolor.shikiapp.shared.models.ui.list

import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey

interface ContentSource<T : Any> {
    val itemCount: Int
    operator fun get(index: Int): T?
    fun key(index: Int): Any
}

fun <T : Any> LazyPagingItems<T>.asSource(key: (T) -> Any): ContentSource<T> = object : ContentSource<T> {
    override val itemCount get() = this@asSource.itemCount
    override fun get(index: Int) = this@asSource[index]
    override fun key(index: Int) = this@asSource.itemKey(key)(index)
}
