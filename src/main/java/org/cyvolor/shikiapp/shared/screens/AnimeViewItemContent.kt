package org.cyvolor.shikiapp.shared.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlin.Unit
import kotlin.jvm.functions.Function4

class AnimeViewItemContent(
    private val items: List<String>,
    ) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        // p2 must be below items.size, or the lookup throws.
        val text = items[p2]
        Text(
            text = text,
            modifier = Modifier.padding(16.dp)
        )
    }

}
