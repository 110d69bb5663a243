package org.cyvolor.shikiapp.shared.screens

/**
 * Maps a list index to its stable key by calling key on that item.
 */
class AnimeViewItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
    ) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }

}
