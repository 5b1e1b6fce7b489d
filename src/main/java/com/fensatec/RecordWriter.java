package com.fensatec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Gathers bytes of one type into a record and hands each full or flushed record to
 * SslSocket.flush(), which adds the MAC, encrypts and calls sendRecord().
 */
final class RecordWriter extends OutputStream {

    private static final int MAX_LENGTH = 1 << 14;

    private final SslSocket socket;
    private final OutputStream out;
    Record record = new Record();

    RecordWriter( SslSocket socket, OutputStream out ){
        this.socket = socket;
        this.out = out;
    }

    // Bytes of another type go in a record of their own
    final void setType( int type ) throws IOException{
        if( this.record.type != (byte)type ){
            this.endRecord();
        }

        this.record.type = (byte)type;
    }

    public final void write( int b ) throws IOException{
        this.write( new byte[]{ (byte)b }, 0, 1 );
    }

    public final void write( byte[] bytes, int offset, int length ) throws IOException{
        while( length > 0 ){
            int count = Math.min( length, MAX_LENGTH - this.record.length );

            this.record.append( bytes, offset, count );
            offset += count;
            length -= count;

            if( this.record.length == MAX_LENGTH ){
                this.endRecord();
            }
        }
    }

    final void endRecord() throws IOException{
        if( this.record.length > 0 ){
            this.socket.flush();
        }
    }

    public final void flush() throws IOException{
        this.endRecord();
    }

    // The header and the record to the socket, then an empty record
    final void sendRecord() throws IOException{
        byte[] header = SslSocket.appendShort( new byte[]{ this.record.type, 3, 0 }, this.record.length );

        this.out.write( SslSocket.concatRange( header, this.record.buf, 0, this.record.length ) );
        this.out.flush();
        this.record.length = 0;
    }
}
