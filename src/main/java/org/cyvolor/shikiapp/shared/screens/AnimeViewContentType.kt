package org.cyvolor.shikiapp.shared.screens

/**
 * Maps a list index to its content type by calling contentType on that item.
 */
class AnimeViewContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
    ) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
