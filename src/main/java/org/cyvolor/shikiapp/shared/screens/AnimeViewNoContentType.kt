package org.cyvolor.shikiapp.shared.screens

// Default content type for list items: none.
object AnimeViewNoContentType : Function1<Any?, Any?> {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }

}
