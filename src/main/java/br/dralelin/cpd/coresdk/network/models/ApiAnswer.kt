/*
 * Generic reply envelope that Gson fills, carrying the typed payload in data.
 */
package br.dralelin.cpd.coresdk.network.models

data class ApiAnswer<T>(val action: String, val success: String, val message: String, val data: T)
