/*
 * Builds the server's hello from a fresh random, the session id and the chosen suite, or parses a
 * received one. Either way it keeps the random and the session id for the getters.
 */
package com.fensatec;

final class ServerHello extends HandshakeMessage {

    private final byte[] sessionId;
    private final byte[] serverRandom;

    ServerHello( byte[] sessionId, SecureRandom random, int cipherType ){
        super( SslSocket.HANDSHAKE_SERVER_HELLO, null );

        this.sessionId = sessionId;
        this.serverRandom = newRandom( random );

        byte[] body = SslSocket.appendShort( hello( this.serverRandom, sessionId ), cipherType );
        // The final byte 0 selects no compression.
        this.bytes = SslSocket.appendByte( body, 0 );
    }

    ServerHello( byte[] body ){
        super( SslSocket.HANDSHAKE_SERVER_HELLO, body );

        // Skips the two version bytes.
        this.offset = 2;
        this.serverRandom = this.readBytes( 32 );
        this.sessionId = this.readBytes( this.readNumber( 1 ) );
    }

    final byte[] getServerRandom(){
        return this.serverRandom;
    }

    final byte[] getServerSessionId(){
        return this.sessionId;
    }
}
