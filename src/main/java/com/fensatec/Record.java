/*
 * Growable buffer for one record's type and bytes; length counts the bytes in use.
 */
package com.fensatec;

final class Record {

    byte type;
    byte[] buf = new byte[ 256 ];
    int length;

    final void append( byte[] bytes, int offset, int count ){
        if( this.length + count > this.buf.length ){
            // Grows to twice the need: 250 used plus 10 more gives 520.
            this.buf = SslSocket.copyOf( this.buf, 2 * ( this.length + count ) );
        }

        System.arraycopy( bytes, offset, this.buf, this.length, count );
        this.length += count;
    }
}
