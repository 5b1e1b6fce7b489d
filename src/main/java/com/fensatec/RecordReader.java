package com.fensatec;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads records, takes handshake messages from them and gives the application data.
 */
final class RecordReader extends InputStream {

    private final SslSocket socket;
    private final DataInputStream in;
    Record record = new Record();
    private int offset;
    private boolean ended;

    RecordReader( SslSocket socket, InputStream in ){
        this.socket = socket;
        this.in = new DataInputStream( in );
    }

    // Reads one raw record; at the end of the stream the record is empty, or, when a record is
    // required, an EOFException is thrown
    final void readRecord( boolean required ) throws IOException{
        int type = this.in.read();

        this.record = new Record();
        this.offset = 0;

        if( type < 0 ){
            if( required ){
                throw new EOFException( "Connection closed" );
            }
            this.ended = true;

            return;
        }

        byte[] header = new byte[ 4 ];
        this.in.readFully( header );

        this.record.type = (byte)type;
        this.record.length = ( ( header[ 2 ] & 0xFF ) << 8 ) | ( header[ 3 ] & 0xFF );
        this.record.buf = new byte[ this.record.length ];
        this.in.readFully( this.record.buf );
    }

    final HandshakeMessage readFirstHandshake() throws IOException{
        this.readRecord( true );

        return this.readHandshake();
    }

    // The next whole handshake message, passed to the handshake hashes as it is taken
    final HandshakeMessage readHandshake() throws IOException{
        byte[] message = this.take( 4 );
        message = SslSocket.concat( message, this.take( ( ( message[ 1 ] & 0xFF ) << 16 )
          | ( ( message[ 2 ] & 0xFF ) << 8 ) | ( message[ 3 ] & 0xFF ) ) );

        this.socket.updateHash( message, 0, message.length );

        byte[] body = SslSocket.subBytes( message, 4, message.length - 4 );

        switch( message[ 0 ] ){
            case SslSocket.HANDSHAKE_CLIENT_HELLO:
                return new ClientHello( body );
            case SslSocket.HANDSHAKE_SERVER_HELLO:
                return new ServerHello( body );
            case SslSocket.HANDSHAKE_CERTIFICATE:
                return new CertificateMessage( body );
            case SslSocket.HANDSHAKE_CERTIFICATE_REQUEST:
                return new CertificateRequest( body );
            case SslSocket.HANDSHAKE_CLIENT_KEY_EXCHANGE:
                return new ClientKeyExchange( body );
            case SslSocket.HANDSHAKE_FINISHED:
                return new FinishedMessage( body );
            default:
                return new HandshakeMessage( message[ 0 ], body );
        }
    }

    final int peekHandshakeType() throws IOException{
        this.fillHandshake();

        return this.record.buf[ this.offset ];
    }

    // Drops what is left of the current record and reads past the peer's ChangeCipherSpec
    final void clearRecord() throws IOException{
        this.socket.readLoop();

        if( this.record.type != SslSocket.CONTENT_CHANGE_CIPHER_SPEC ){
            throw new IOException( "Expected ChangeCipherSpec" );
        }
        this.offset = this.record.length;
    }

    // With no record, the type of the next record read; else the type of the handshake message
    // at hand
    final int nextType() throws IOException{
        if( this.record == null ){
            this.socket.readLoop();

            if( this.ended ){
                throw new EOFException( "Connection closed" );
            }

            return this.record.type;
        }

        return this.record.buf[ this.offset ];
    }

    public final int read() throws IOException{
        byte[] one = new byte[ 1 ];

        return this.read( one, 0, 1 ) < 0 ? -1 : one[ 0 ] & 0xFF;
    }

    // Gives what the current record holds, reading a record only when it is used up
    public final int read( byte[] bytes, int offset, int length ) throws IOException{
        while( this.record == null || this.record.type != SslSocket.CONTENT_APPLICATION_DATA || this.offset >= this.record.length ){
            this.socket.readLoop();

            if( this.ended || this.record.type == SslSocket.CONTENT_ALERT ){
                return -1;
            }
        }

        int count = Math.min( length, this.record.length - this.offset );

        System.arraycopy( this.record.buf, this.offset, bytes, offset, count );
        this.offset += count;

        return count;
    }

    private final void fillHandshake() throws IOException{
        while( this.offset >= this.record.length && !this.ended ){
            this.socket.readLoop();
        }

        if( this.ended || this.record.type != SslSocket.CONTENT_HANDSHAKE ){
            throw new IOException( "Expected a handshake message" );
        }
    }

    private final byte[] take( int count ) throws IOException{
        byte[] bytes = new byte[ count ];

        for( int done = 0; done < count; ){
            this.fillHandshake();

            int part = Math.min( count - done, this.record.length - this.offset );

            System.arraycopy( this.record.buf, this.offset, bytes, done, part );
            this.offset += part;
            done += part;
        }

        return bytes;
    }
}
