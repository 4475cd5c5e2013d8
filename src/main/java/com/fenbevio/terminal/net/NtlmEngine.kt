/*
 * Builds NTLM handshake messages with jcifs; type3Message needs the challenge bytes from the
 * server's reply to the type1Message message.
 */
package com.fenbevio.terminal.net

import jcifs.ntlmssp.Type1Message
import jcifs.ntlmssp.Type2Message
import jcifs.ntlmssp.Type3Message

/** NTLM mesajları (jcifs): Type 1 açılış, sunucunun Type 2 challenge'ına Type 3 yanıtı. */
object NtlmEngine {
    fun type1Message(): ByteArray = Type1Message().toByteArray()

    fun type3Message(user: String, password: String, challenge: ByteArray): ByteArray {
        val type2 = Type2Message(challenge)
        // The domain is empty; workstation and flags come from jcifs defaults, with the flags
        // derived from the challenge.
        return Type3Message(type2, password, "", user, Type1Message.getDefaultWorkstation(), Type3Message.getDefaultFlags(type2))
            .toByteArray()
    }
}
