/*
 * IllegalStateException subtype that carries only a message.
 */
package com.zalroria.newnote

class ServerEncryptionException(message: String) : IllegalStateException(message)
