package com.fensatec;

final class ConnectionState {

    byte[] clientRandom;
    byte[] serverRandom;
    byte[] masterSecret;
    byte[] clientMac;
    byte[] serverMac;
    byte[] clientKey;
    byte[] serverKey;
    byte[] clientIv;
    byte[] serverIv;
    RC4Cipher readCipher;
    RC4Cipher writeCipher;

    // Keys writeCipher with this side's write key and readCipher with the peer's
    final void initCiphers( boolean client ){
        this.writeCipher = new RC4Cipher( client ? this.clientKey : this.serverKey );
        this.readCipher = new RC4Cipher( client ? this.serverKey : this.clientKey );
    }
}
