/*
 * Builds the hello a client sends, or parses one a server receives. A built hello keeps its random
 * and session id for later use. A parsed one also picks the RC4 suite to answer with, and
 * getCipherType returns it or fails when none was offered.
 */
package com.fensatec;

import java.io.IOException;

final class ClientHello extends HandshakeMessage {

    private final byte[] sessionId;
    private final byte[] clientRandom;
    private int cipherType;

    // Offers RC4 with MD5 (suite 4) alone, without compression
    ClientHello( byte[] sessionId, SecureRandom random ){
        super( SslSocket.HANDSHAKE_CLIENT_HELLO, null );

        this.sessionId = sessionId;
        this.clientRandom = newRandom( random );

        // After the version, random and session id comes the suite list's length in bytes, 2 for
        // the one suite.
        byte[] body = SslSocket.appendShort( hello( this.clientRandom, sessionId ), 2 );
        body = SslSocket.appendShort( body, SslSocket.CIPHER_RC4_128_MD5 );
        // One compression method follows, method 0, which is no compression.
        this.bytes = SslSocket.appendShort( body, 0x0100 );
    }

    ClientHello( byte[] body ){
        super( SslSocket.HANDSHAKE_CLIENT_HELLO, body );

        // Skips the two version bytes.
        this.offset = 2;
        this.clientRandom = this.readBytes( 32 );
        this.sessionId = this.readBytes( this.readNumber( 1 ) );

        for( int t = this.readNumber( 2 ) / 2; t > 0; t-- ){
            int suite = this.readNumber( 2 );

            // Suite 4 wins wherever it stands, while suite 3 is kept only if nothing was chosen
            // yet: offering 3 then 4 gives 4, and 3 alone gives 3.
            if( suite == SslSocket.CIPHER_RC4_128_MD5 || ( suite == SslSocket.CIPHER_RC4_40_MD5 && this.cipherType == 0 ) ){
                this.cipherType = suite;
            }
        }
    }

    final byte[] getSessionId(){
        return this.sessionId;
    }

    final byte[] getClientRandom(){
        return this.clientRandom;
    }

    // 4 when offered, else 3 when offered
    final int getCipherType() throws IOException{
        if( this.cipherType == 0 ){
            throw new IOException( "No cipher suite in common" );
        }

        return this.cipherType;
    }
}
