/*
 * Callback that reports, as one boolean, whether a logout succeeded.
 */
package br.dralelin.cpd.coresdk.token

interface OnLogoutComplete {
    fun onLogoutReady(isSuccessful: Boolean)

}
