package com.fensatec;

final class CertificateMessage extends HandshakeMessage {

    // The list of certificates, each with its 24-bit length; a null caCert is left out
    CertificateMessage( ServerCertificate cert, ServerCertificate caCert ){
        super( SslSocket.HANDSHAKE_CERTIFICATE, null );

        byte[] list = SslSocket.concat( SslSocket.appendUInt24( null, cert.bytes.length ), cert.bytes );

        if( caCert != null ){
            list = SslSocket.concat( SslSocket.appendUInt24( list, caCert.bytes.length ), caCert.bytes );
        }

        this.bytes = SslSocket.concat( SslSocket.appendUInt24( null, list.length ), list );
    }

    CertificateMessage( byte[] body ){
        super( SslSocket.HANDSHAKE_CERTIFICATE, body );
    }

    // The first certificate of the list
    final ServerCertificate getCertificate(){
        this.offset = 3;

        return new ServerCertificate( this.readBytes( this.readNumber( 3 ) ) );
    }
}
