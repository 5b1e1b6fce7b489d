/*
 * Wraps one JDK ARCFOUR cipher whose key stream runs on across calls. process serves both
 * encrypting and decrypting.
 */
package com.fensatec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4 on the JDK's ARCFOUR cipher, keyed once; the key stream goes on across records.
 */
final class RC4Cipher {

    private final Cipher cipher;

    RC4Cipher( byte[] key ){
        try{
            this.cipher = Cipher.getInstance( "ARCFOUR" );
            // ENCRYPT_MODE suits both directions because RC4 XORs the same key stream either way.
            this.cipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "ARCFOUR" ) );
        }
        catch( java.security.GeneralSecurityException e ){
            throw new IllegalStateException( e );
        }
    }

    final void process( byte[] in, byte[] out, int offset, int length ){
        try{
            // The output is written at the same offset in out as the input was read from in.
            this.cipher.update( in, offset, length, out, offset );
        }
        catch( java.security.GeneralSecurityException e ){
            throw new IllegalStateException( e );
        }
    }
}
