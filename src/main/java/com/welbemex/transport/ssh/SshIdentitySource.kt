/*
 * Provides the device's SSH public identity, creating it if needed, and its private identity.
 */
package com.welbemex.transport.ssh

interface SshIdentitySource {
    suspend fun getOrCreatePublicIdentity(): SshPublicIdentity
    suspend fun loadIdentity(): SshPrivateIdentity
}
