package com.fensatec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A running hash on the JDK's MessageDigest; SHA1Digest is the same with another algorithm.
 */
class MD5Digest {

    private final MessageDigest digest;

    MD5Digest(){
        this( "MD5" );
    }

    MD5Digest( String algorithm ){
        try{
            this.digest = MessageDigest.getInstance( algorithm );
        }
        catch( NoSuchAlgorithmException e ){
            throw new IllegalStateException( e );
        }
    }

    private MD5Digest( MessageDigest digest ){
        this.digest = digest;
    }

    final void update( byte[] bytes ){
        this.digest.update( bytes );
    }

    final void update( byte[] bytes, int offset, int length ){
        this.digest.update( bytes, offset, length );
    }

    // Returns the hash and starts over
    final byte[] digest(){
        return this.digest.digest();
    }

    // A copy that goes on from the same state, leaving this one undisturbed
    final MD5Digest copy(){
        try{
            return new MD5Digest( (MessageDigest)this.digest.clone() );
        }
        catch( CloneNotSupportedException e ){
            throw new IllegalStateException( e );
        }
    }
}
