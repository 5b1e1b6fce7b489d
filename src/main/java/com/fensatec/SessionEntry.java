/*
 * Holds a session's id, master secret, cipher suite and server certificate together in final
 * fields.
 */
package com.fensatec;

final class SessionEntry {

    final byte[] sessionId;
    final byte[] masterSecret;
    final int cipherType;
    final ServerCertificate serverCert;

    SessionEntry( byte[] sessionId, byte[] masterSecret, int cipherType, ServerCertificate serverCert ){
        this.sessionId = sessionId;
        this.masterSecret = masterSecret;
        this.cipherType = cipherType;
        this.serverCert = serverCert;
    }
}
