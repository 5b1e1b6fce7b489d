package com.fensatec;

final class ConnectionState {

    byte[] clientRandom;
    byte[] serverRandom;
    // The master secret
    byte[] keyBlock;
    byte[] clientMac;
    byte[] serverMac;
    byte[] clientKey;
    byte[] serverKey;
    byte[] clientIv;
    byte[] serverIv;
    RC4Cipher readHash;
    RC4Cipher writeHash;

    // Keys writeHash with this side's write key and readHash with the peer's
    final void initCiphers( boolean client ){
        this.writeHash = new RC4Cipher( client ? this.clientKey : this.serverKey );
        this.readHash = new RC4Cipher( client ? this.serverKey : this.clientKey );
    }
}
