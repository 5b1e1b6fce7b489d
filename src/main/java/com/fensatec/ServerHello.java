package com.fensatec;

final class ServerHello extends HandshakeMessage {

    private final byte[] sessionId;
    private final byte[] serverRandom;

    ServerHello( byte[] sessionId, SecureRandom random, int cipherType ){
        super( SslSocket.TYPE_2, null );

        this.sessionId = sessionId;
        this.serverRandom = newRandom( random );

        byte[] body = SslSocket.appendShort( hello( this.serverRandom, sessionId ), cipherType );
        this.bytes = SslSocket.appendByte( body, 0 );
    }

    ServerHello( byte[] body ){
        super( SslSocket.TYPE_2, body );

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
