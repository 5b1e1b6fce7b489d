package com.fensatec;

/**
 * A handshake message: its type and body. The body's fields are read in order from offset.
 */
class HandshakeMessage {

    int handshakeType;
    byte[] bytes;
    int offset;

    HandshakeMessage( int handshakeType, byte[] bytes ){
        this.handshakeType = handshakeType;
        this.bytes = bytes;
    }

    // The body that sendHandshake frames
    final byte[] getBytes(){
        return this.bytes;
    }

    // A big-endian unsigned number of size bytes
    final int readNumber( int size ){
        int value = 0;

        for( int t = 0; t < size; t++ ){
            value = ( value << 8 ) | ( this.bytes[ this.offset++ ] & 0xFF );
        }

        return value;
    }

    // The next count bytes, null when count is 0
    final byte[] readBytes( int count ){
        byte[] value = SslSocket.subBytes( this.bytes, this.offset, count );

        this.offset += count;

        return value;
    }

    // Version 3.0, the random and the session id that open both hellos
    static final byte[] hello( byte[] random, byte[] sessionId ){
        byte[] body = SslSocket.concat( new byte[]{ 3, 0 }, random );

        body = SslSocket.appendByte( body, sessionId == null ? 0 : sessionId.length );

        return sessionId == null ? body : SslSocket.concat( body, sessionId );
    }

    // A hello's random: 4 bytes of time, then 28 random bytes
    static final byte[] newRandom( SecureRandom random ){
        byte[] value = SslSocket.copyOf( SslSocket.appendInt( null, (int)( System.currentTimeMillis() / 1000 ) ), 32 );

        random.nextBytes( value, 4, 28 );

        return value;
    }
}
