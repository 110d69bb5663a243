/*
 * Shared fixtures for the mapper tests. A parse helper wraps JSON in a data envelope and reads it
 * as an Apollo response. There is also an empty franchise and a role list with one main and one
 * supporting character.
 */
package org.cyvolor.shikiapp.shared.models.ui.mappers

import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.json.jsonReader
import com.apollographql.apollo.api.parseResponse
import okio.Buffer
import org.cyvolor.shikiapp.shared.models.data.Franchise

/**
 * dataOrThrow throws when the response carries no data, so a broken fixture fails the test at
 * once.
 */
fun <D : Operation.Data> Operation<D>.parse(json: String): D =
    parseResponse(Buffer().writeUtf8("""{"data":$json}""").jsonReader()).dataOrThrow()

val noFranchise = Franchise(emptyList(), emptyList(), 0)

// Main characters are told by their English role; the Russian one is translated.
val characterRoles = """[
    {"__typename":"CharacterRole","rolesEn":["Main"],"rolesRu":["Главная"],"character":{"id":"10","name":"A"}},
    {"__typename":"CharacterRole","rolesEn":["Supporting"],"rolesRu":["Второстепенная"],"character":{"id":"11","name":"B","russian":"Б"}}]"""
