/*
 * Callback pair: onTokenReady delivers a token, onError a message string.
 */
package br.dralelin.cpd.coresdk.token

import br.dralelin.cpd.coresdk.data.models.DralelinToken

interface OnTokenListener {

    fun onTokenReady(token: DralelinToken)

    fun onError(error: String)
}
