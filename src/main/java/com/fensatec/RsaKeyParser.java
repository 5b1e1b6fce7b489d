package com.fensatec;

/**
 * Reads a PKCS#1 RSAPrivateKey in DER. Its DER walk also serves ServerCertificate.
 */
final class RsaKeyParser {

    private final byte[] der;
    int offset;

    RsaKeyParser( byte[] der ){
        this.der = der;
    }

    // The modulus with the private exponent
    final PublicKey getKey(){
        this.enter( 0x30 );
        this.readInteger();

        BinaryBigInt modulus = this.readInteger();
        this.readInteger();

        return new PublicKey( modulus, this.readInteger() );
    }

    final int peekTag(){
        return this.der[ this.offset ] & 0xFF;
    }

    // Reads the tag and length of the next element and returns its length, leaving offset at its
    // contents
    final int enter( int tag ){
        if( ( this.der[ this.offset++ ] & 0xFF ) != tag ){
            throw new IllegalArgumentException( "Unexpected DER tag at " + ( this.offset - 1 ) );
        }

        int length = this.der[ this.offset++ ] & 0xFF;

        if( length > 0x80 ){
            int count = length - 0x80;

            for( length = 0; count > 0; count-- ){
                length = ( length << 8 ) | ( this.der[ this.offset++ ] & 0xFF );
            }
        }

        return length;
    }

    final void skip(){
        int length = this.enter( this.peekTag() );
        this.offset += length;
    }

    final BinaryBigInt readInteger(){
        int length = this.enter( 0x02 );
        BinaryBigInt value = new BinaryBigInt();

        value.setBytes( SslSocket.subBytes( this.der, this.offset, length ) );
        this.offset += length;

        return value;
    }
}
