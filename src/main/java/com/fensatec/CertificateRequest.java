package com.fensatec;

final class CertificateRequest extends HandshakeMessage {

    private final byte[] certificateTypes;
    private ServerCertificate certificates;
    private PublicKey signingKey;

    CertificateRequest( byte[] body ){
        super( SslSocket.HANDSHAKE_CERTIFICATE_REQUEST, body );

        this.certificateTypes = this.readBytes( this.readNumber( 1 ) );
    }

    // RSA signing (type 1) is among the types, so the library's certificate fits
    final boolean hasCertificate(){
        return this.certificateTypes != null
          && SslSocket.indexOf( this.certificateTypes, 0, this.certificateTypes.length, (byte)1 ) >= 0;
    }

    final void selectCertificate(){
        this.certificates = SslSocket.SERVER_CERTIFICATE;
        this.signingKey = SslSocket.SERVER_PUBLIC_KEY;
    }

    final ServerCertificate getCertificates(){
        return this.certificates;
    }

    final PublicKey getSigningKey(){
        return this.signingKey;
    }
}
