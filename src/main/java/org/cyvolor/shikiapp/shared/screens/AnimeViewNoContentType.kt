package org.cyvolor.shikiapp.shared.screens

// Default content type for list items: none.
object AnimeViewNoContentType : (Any?) -> Any? {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }

}
