/*
 * Single-method suspend contract, implementable as a lambda.
 */
package com.welbemex.updates

fun interface AppUpdatePreparer {
    suspend fun prepareForAppUpdate()
}
