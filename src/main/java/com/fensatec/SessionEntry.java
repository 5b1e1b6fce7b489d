package com.fensatec;

final class SessionEntry {

    final byte[] sessionId;
    final byte[] keyBlock;
    final int cipherType;
    final ServerCertificate serverCert;

    SessionEntry( byte[] sessionId, byte[] keyBlock, int cipherType, ServerCertificate serverCert ){
        this.sessionId = sessionId;
        this.keyBlock = keyBlock;
        this.cipherType = cipherType;
        this.serverCert = serverCert;
    }
}
