/*
 * Fills just length bytes of an array from offset, leaving the rest untouched.
 */
package com.fensatec;

final class SecureRandom extends java.security.SecureRandom {

    final void nextBytes( byte[] bytes, int offset, int length ){
        byte[] random = new byte[ length ];

        this.nextBytes( random );
        System.arraycopy( random, 0, bytes, offset, length );
    }
}
