/*
 * Token payload; Gson maps the snake_case fields directly from reply keys.
 */
package br.dralelin.cpd.coresdk.network.models

data class TokenData(val refresh_token: String, val token_type: String, val expires_in: Int, val access_token: String)
