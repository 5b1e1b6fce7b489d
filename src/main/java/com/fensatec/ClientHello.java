package com.fensatec;

import java.io.IOException;

final class ClientHello extends HandshakeMessage {

    private final byte[] sessionId;
    private final byte[] clientRandom;
    private int cipherType;

    // Offers RC4 with MD5 (suite 4) alone, without compression
    ClientHello( byte[] sessionId, SecureRandom random ){
        super( SslSocket.TYPE_1, null );

        this.sessionId = sessionId;
        this.clientRandom = newRandom( random );

        byte[] body = SslSocket.appendShort( hello( this.clientRandom, sessionId ), 2 );
        body = SslSocket.appendShort( body, SslSocket.TYPE_4 );
        this.bytes = SslSocket.appendShort( body, 0x0100 );
    }

    ClientHello( byte[] body ){
        super( SslSocket.TYPE_1, body );

        this.offset = 2;
        this.clientRandom = this.readBytes( 32 );
        this.sessionId = this.readBytes( this.readNumber( 1 ) );

        for( int t = this.readNumber( 2 ) / 2; t > 0; t-- ){
            int suite = this.readNumber( 2 );

            if( suite == SslSocket.TYPE_4 || ( suite == SslSocket.TYPE_3 && this.cipherType == 0 ) ){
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
