/*
 * Maps a list index to a content type by passing the item at that index to contentType.
 */
package org.cyvolor.shikiapp.shared.screens

class AnimeViewContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
    ) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
