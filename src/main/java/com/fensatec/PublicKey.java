package com.fensatec;

/**
 * An RSA key: a modulus and an exponent, public or private, on BinaryBigInt.
 */
public final class PublicKey {

    private final BinaryBigInt modulus;
    private final BinaryBigInt exponent;

    PublicKey( BinaryBigInt modulus, BinaryBigInt exponent ){
        this.modulus = modulus;
        this.exponent = exponent;
    }

    // PKCS#1 v1.5 block type 1 of the data, raised to the exponent
    public final byte[] sign( byte[] data ){
        return this.power( this.pad( data, null ) );
    }

    // PKCS#1 v1.5 block of the modulus' length: type 1 (0xFF padding) without random, else type 2
    // (non-zero random padding)
    final byte[] pad( byte[] data, SecureRandom random ){
        byte[] block = new byte[ this.modulus.byteLength() ];
        int end = block.length - data.length - 1;

        block[ 1 ] = (byte)( random == null ? 1 : 2 );
        for( int t = 2; t < end; t++ ){
            do{
                block[ t ] = (byte)0xFF;
                if( random != null ){
                    random.nextBytes( block, t, 1 );
                }
            }
            while( block[ t ] == 0 );
        }

        System.arraycopy( data, 0, block, end + 1, data.length );

        return block;
    }

    // The block raised to the exponent, modulo the modulus, in bytes of the modulus' length
    final byte[] power( byte[] block ){
        BinaryBigInt base = new BinaryBigInt();
        BinaryBigInt result = new BinaryBigInt();
        byte[] out = new byte[ this.modulus.byteLength() ];

        base.setBytes( block );
        BinaryBigInt.modPow( result, base, this.exponent, this.modulus );
        result.toBytes( out );

        return out;
    }
}
