package br.com.brareria.tv

/**
 * One memorial as the portal gives it; missing fields are empty.
 */
data class Memorial(
    val id: Int,
    val name: String,
    val birthDate: String,
    val deathDate: String,
    val photoUrl: String,
    val memorialUrl: String,
    val musicUrl: String,
    val messages: List<Tribute>,
    val slides: List<String>,
)
