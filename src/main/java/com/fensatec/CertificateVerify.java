package com.fensatec;

// The 36 bytes to sign: as Finished, with no sender
final class CertificateVerify extends FinishedMessage {

    CertificateVerify( MD5Digest md5, SHA1Digest sha1, byte[] master ){
        super( SslSocket.HANDSHAKE_CERTIFICATE_VERIFY, md5, sha1, null, master );
    }
}
