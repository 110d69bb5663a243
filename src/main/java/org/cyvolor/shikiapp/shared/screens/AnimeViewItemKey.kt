/*
 * Maps a list index to a key by passing the item at that index to key.
 */
package org.cyvolor.shikiapp.shared.screens

class AnimeViewItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
    ) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
