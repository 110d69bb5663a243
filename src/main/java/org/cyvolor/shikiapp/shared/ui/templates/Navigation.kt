/*
 * Click handlers written as classes implementing () -> Unit. Each holds an onNavigate callback and
 * one item, and on invoke passes either a raw id or a Screen. The profile variants send item.id as
 * it is. The related and franchise variants build the route from the item's type.
 * RelatedFullContentNavigation first maps the content kind to its linked type, so LIGHT_NOVEL
 * opens Screen.Manga.
 */
package org.cyvolor.shikiapp.shared.ui.templates

import org.cyvolor.shikiapp.shared.models.ui.Franchise
import org.cyvolor.shikiapp.shared.models.ui.Related
import org.cyvolor.shikiapp.shared.models.ui.list.BasicContent
import org.cyvolor.shikiapp.shared.models.ui.list.Content

class ProfilesContentNavigation(private val onNavigate: (Any?) -> Unit, private val item: BasicContent) : () -> Unit {
    override fun invoke() = onNavigate(item.id)
}

class ProfilesFullContentNavigation(private val onNavigate: (Any?) -> Unit, private val item: BasicContent) : () -> Unit {
    override fun invoke() = onNavigate(item.id)
}

class RelatedContentNavigation(private val onNavigate: (Any?) -> Unit, private val item: Related) : () -> Unit {
    override fun invoke() = onNavigate(item.type.navigateTo(item.id))
}

class RelatedFullRelatedNavigation(private val onNavigate: (Any?) -> Unit, private val item: Related) : () -> Unit {
    override fun invoke() = onNavigate(item.type.navigateTo(item.id))
}

class RelatedFullFranchiseNavigation(private val onNavigate: (Any?) -> Unit, private val item: Franchise) : () -> Unit {
    override fun invoke() = onNavigate(item.type.navigateTo(item.id))
}

class RelatedFullContentNavigation(private val onNavigate: (Any?) -> Unit, private val item: Content) : () -> Unit {
    override fun invoke() = onNavigate(item.kind.linkedType.navigateTo(item.id))
}
