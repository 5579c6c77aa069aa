/*
 * Immutable holder for a device id, poll token and activation URL, compared field by field.
 */
package br.com.brareria.tv

data class PairSession(
    val deviceId: String,
    val pollToken: String,
    val activationUrl: String,
)
