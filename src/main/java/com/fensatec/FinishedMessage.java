/*
 * Computes the verify data of a Finished message, or holds received data, so matches can compare
 * the two. Each half is an inner then outer hash of the handshake so far: MD5 with 48 pad bytes,
 * then SHA-1 with 40, joined. CertificateVerify reuses the five-argument constructor with a null
 * sender.
 */
package com.fensatec;

class FinishedMessage extends HandshakeMessage {

    // Computed now, from copies of the running handshake hashes
    FinishedMessage( MD5Digest md5, SHA1Digest sha1, boolean client, byte[] master ){
        // The four-byte sender code differs for client and server, so the two sides' Finished
        // messages hash differently.
        this( SslSocket.HANDSHAKE_FINISHED, md5, sha1, SslSocket.appendInt( null, client ? 0x434C4E54 : 0x53525652 ), master );
    }

    FinishedMessage( int type, MD5Digest md5, SHA1Digest sha1, byte[] sender, byte[] master ){
        super( type, SslSocket.concat( hash( md5, sender, master, 48 ), hash( sha1, sender, master, 40 ) ) );
    }

    FinishedMessage( byte[] body ){
        super( SslSocket.HANDSHAKE_FINISHED, body );
    }

    final boolean matches( FinishedMessage other ){
        return SslSocket.arraysEqual( this.bytes, other.bytes );
    }

    // hash( master + pad2 + hash( handshake + sender + master + pad1 ) )
    private static byte[] hash( MD5Digest running, byte[] sender, byte[] master, int padLength ){
        // A SHA1Digest can be passed here because it extends MD5Digest.
        MD5Digest digest = running.copy();
        byte[] pad = new byte[ padLength ];

        if( sender != null ){
            digest.update( sender );
        }
        digest.update( master );
        SslSocket.fill( pad, 0, padLength, (byte)SslSocket.PAD_INNER );
        digest.update( pad );

        // digest() resets the copy, so the outer hash below starts empty on the same object.
        byte[] inner = digest.digest();

        digest.update( master );
        SslSocket.fill( pad, 0, padLength, (byte)SslSocket.PAD_OUTER );
        digest.update( pad );
        digest.update( inner );

        return digest.digest();
    }
}
