package com.fensatec;

/**
 * An X.509 certificate in DER, kept whole for sending, with the RSA public key read from it.
 */
public final class ServerCertificate {

    final byte[] bytes;
    private final PublicKey key;

    ServerCertificate( byte[] bytes ){
        RsaKeyParser parser = new RsaKeyParser( bytes );

        this.bytes = bytes;

        parser.enter( 0x30 );
        parser.enter( 0x30 );
        if( parser.peekTag() == 0xA0 ){
            // Version 3: the version field comes first
            parser.skip();
        }
        // Serial number, signature algorithm, issuer, validity and subject
        for( int t = 0; t < 5; t++ ){
            parser.skip();
        }

        parser.enter( 0x30 );
        parser.skip();
        parser.enter( 0x03 );
        // The bit string's count of unused bits
        parser.offset++;
        parser.enter( 0x30 );

        BinaryBigInt modulus = parser.readInteger();
        this.key = new PublicKey( modulus, parser.readInteger() );
    }

    // PKCS#1 v1.5 block type 2 of the data, encrypted with the public key
    final byte[] encrypt( SecureRandom random, byte[] data ){
        return this.key.power( this.key.pad( data, random ) );
    }
}
