package com.fensatec;

final class HexCodec {

    // Turns hex text, two digits a byte, into bytes
    static final byte[] decode( String hex ){
        byte[] bytes = new byte[ hex.length() / 2 ];

        for( int t = 0; t < bytes.length; t++ ){
            bytes[ t ] = (byte)Integer.parseInt( hex.substring( 2 * t, 2 * t + 2 ), 16 );
        }

        return bytes;
    }
}
