package br.com.brareria.tv

import org.json.JSONObject

/**
 * Absent keys never yield null: optString gives an empty string and optInt gives 0.
 */
private fun JSONObject.asMemorial(): Memorial {
    // A missing messages array becomes an empty list, but a non-object entry makes getJSONObject
    // throw.
    val messages = optJSONArray("messages")
        ?.let { list ->
            (0 until list.length()).map { index ->
                val item = list.getJSONObject(index)
                Tribute(item.optString("author"), item.optString("text"))
            }
        }
        .orEmpty()
    // Only https links pass, in any letter case; exact duplicates are dropped, keeping first-seen
    // order.
    val slides = optJSONArray("slides")
        ?.let { array ->
            (0 until array.length())
                .map { index -> array.optString(index) }
                .filter { it.startsWith("https://", ignoreCase = true) }
                .distinct()
        }
        .orEmpty()
    return Memorial(
        id = optInt("id"),
        name = optString("name"),
        birthDate = optString("birth_date"),
        deathDate = optString("death_date"),
        photoUrl = optString("photo_url"),
        memorialUrl = optString("memorial_url"),
        musicUrl = optString("music_url"),
        messages = messages,
        slides = slides,
    )
}
