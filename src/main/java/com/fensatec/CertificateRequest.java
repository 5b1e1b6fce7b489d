/*
 * Parses a certificate request body, keeping only its certificate types; hasCertificate tests
 * them, and selectCertificate picks the library's certificate and key, which the getters return as
 * null until it is called.
 */
package com.fensatec;

final class CertificateRequest extends HandshakeMessage {

    private final byte[] certificateTypes;
    private ServerCertificate certificate;
    private PublicKey signingKey;

    CertificateRequest( byte[] body ){
        super( SslSocket.HANDSHAKE_CERTIFICATE_REQUEST, body );

        // The types come first, led by a one-byte count; readBytes gives null for a count of 0, a
        // case hasCertificate tests for.
        this.certificateTypes = this.readBytes( this.readNumber( 1 ) );
    }

    // RSA signing (type 1) is among the types, so the library's certificate fits
    final boolean hasCertificate(){
        return this.certificateTypes != null
          && SslSocket.indexOf( this.certificateTypes, 0, this.certificateTypes.length, (byte)1 ) >= 0;
    }

    final void selectCertificate(){
        this.certificate = SslSocket.SERVER_CERTIFICATE;
        this.signingKey = SslSocket.SERVER_PUBLIC_KEY;
    }

    final ServerCertificate getCertificate(){
        return this.certificate;
    }

    final PublicKey getSigningKey(){
        return this.signingKey;
    }
}
