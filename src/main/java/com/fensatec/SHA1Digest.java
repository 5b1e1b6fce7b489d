/*
 * MD5Digest on SHA-1, usable wherever an MD5Digest is taken.
 */
package com.fensatec;

final class SHA1Digest extends MD5Digest {

    SHA1Digest(){
        super( "SHA-1" );
    }
}
