package com.fensatec;

final class ClientKeyExchange extends HandshakeMessage {

    // The premaster secret: version 3.0, then 46 random bytes
    ClientKeyExchange( SecureRandom random ){
        super( SslSocket.HANDSHAKE_CLIENT_KEY_EXCHANGE, new byte[ 48 ] );

        this.bytes[ 0 ] = 3;
        random.nextBytes( this.bytes, 2, 46 );
    }

    // The RSA block as it came: SSL 3.0 puts no length before it
    ClientKeyExchange( byte[] body ){
        super( SslSocket.HANDSHAKE_CLIENT_KEY_EXCHANGE, body );
    }

    // Undoes block type 2 with the private key, leaving the premaster secret
    final void decrypt( PublicKey key ){
        byte[] block = key.power( this.bytes );
        int separator = 2;

        while( block[ separator ] != 0 ){
            separator++;
        }

        this.bytes = SslSocket.subBytes( block, separator + 1, block.length - separator - 1 );
    }
}
