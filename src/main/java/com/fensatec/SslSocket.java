/*
 * Implements a client and server for a record-based secure socket protocol on top of a plain TCP
 * socket, with static byte-array helpers that the message classes share. A constructor either
 * opens a connection or takes an accepted one, and init() runs the full or resumed handshake at
 * once. During the handshake every sent and received handshake message feeds the running MD5 and
 * SHA-1 transcript hashes. The premaster secret is expanded into a master secret and then a key
 * block, which fill pendingState. Send and receive move to pendingState on their own at each
 * change-cipher point. After that, flush() MACs and encrypts each outgoing record, and readLoop()
 * decrypts and checks each incoming one. Sessions are cached in two static tables (by host for
 * clients, by session id for servers) so later connections can skip the key exchange.
 */
package com.fensatec;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * One instance serves one connection at a time; connecting again or initServer closes the old
 * socket first and rebuilds all per-connection state.
 */
public final class SslSocket {

    /**
     * Hex text turned into DER bytes by HexCodec.decode when the class loads; the static block
     * parses it into CA_CERTIFICATE, which the server sends after its own certificate.
     */
    private static final byte[] CERTIFICATE = HexCodec.decode(new StringBuffer().append("3082022730820190020900A0980FFC30ACA102300D06092A864886F70D010104").append("0500305A310B3009060355040613025A41311E301C060355040A1315436F6D70").append("75536F75726365202850747929204C7464312B3029060355040B132241204672").append("656520496E7465726E657420616E642053455420436C6173732031204341301A").append("170B393630393031303030305A170B303130393031303030305A305A310B3009").append("060355040613025A41311E301C060355040A1315436F6D7075536F7572636520").append("2850747929204C7464312B3029060355040B132241204672656520496E746572").append("6E657420616E642053455420436C617373203120434130819F300D06092A8648").append("86F70D010101050003818D0030818902818100AF913D41CF4168ECC771110187").append("3DC933DD54474ACABCF6C3FC488DCC756AF9BBE47FD2931770C6DAC0A2F3FD70").append("32B46E06302850BF393188D672CCE642AC58340E202602508B02477FCCF93DF4").append("805B2200C101C871FB48E565EF9936945D94D7F5E777C0F676E8C608557B8589").append("D78B4F6365A3A44283A3366CDBEF54A487BBA70203010001300D06092A864886").append("F70D01010405000381810083780D89B916A34A5BF7A7972177C69AF3F8595CF5").append("80F6C22A0E0BCF9813A4E1E1F411CC750BBB5F79B2D104060E5DA4B7A970A78B").append("8364DF23C6B0F205BB283125811EB04288EBC699421715AD574FD79BCC8F0041").append("50963C7C4E0597BC27BE56779E76D6C1200F0A64E6C04246B920CBF0CFE3579F").append("C0AB7A20A44F64327BD9A3").toString());

    /**
     * Cipher codes kept in cipherType; keyBlock treats 4 as the full 16-byte key and any other
     * value as the 5-byte key that is then widened by MD5.
     */
    public static final int CIPHER_RC4_40_MD5 = 3;
    public static final int CIPHER_RC4_128_MD5 = 4;

    public static final int HANDSHAKE_HELLO_REQUEST = 0;
    public static final int HANDSHAKE_CLIENT_HELLO = 1;
    public static final int HANDSHAKE_SERVER_HELLO = 2;

    public static final int HANDSHAKE_CERTIFICATE = 11;
    public static final int HANDSHAKE_SERVER_KEY_EXCHANGE = 12;
    public static final int HANDSHAKE_CERTIFICATE_REQUEST = 13;
    public static final int HANDSHAKE_SERVER_HELLO_DONE = 14;
    public static final int HANDSHAKE_CERTIFICATE_VERIFY = 15;
    public static final int HANDSHAKE_CLIENT_KEY_EXCHANGE = 16;
    /**
     * Handshake message type, read from the handshake header; it shares the value 20 with
     * CONTENT_CHANGE_CIPHER_SPEC, which is a record content type, so the two are never compared
     * against each other.
     */
    public static final int HANDSHAKE_FINISHED = 20;
    public static final int CONTENT_CHANGE_CIPHER_SPEC = 20;
    public static final int CONTENT_ALERT = 21;
    public static final int CONTENT_HANDSHAKE = 22;
    public static final int CONTENT_APPLICATION_DATA = 23;

    /**
     * Fill bytes for the inner and outer passes of computeMac; each pass repeats its byte 48
     * times.
     */
    static final int PAD_INNER = 0x36;
    static final int PAD_OUTER = 0x5C;

    protected Socket socket;
    /**
     * Set by init() to the RecordReader, so reads from it go through record decryption and MAC
     * checks.
     */
    public InputStream inputStream;
    /**
     * Auto-flushing PrintStream over a BufferedOutputStream over the RecordWriter; nulled on
     * close().
     */
    public PrintStream printStream;

    private boolean client;
    private boolean closeSent;
    private int cipherType = CIPHER_RC4_128_MD5;
    /**
     * Sequence numbers mixed into each record MAC; reset to 0 whenever the matching read or write
     * state switches to pendingState.
     */
    private long readSeq;
    private long writeSeq;
    /**
     * currentState holds the keys of the finished handshake, and pendingState holds the keys being
     * negotiated. readState and writeState point at whichever of those protects each direction,
     * and stay null until the first change-cipher point, which leaves records unprotected.
     */
    private ConnectionState currentState;
    private ConnectionState pendingState;
    private ConnectionState writeState;
    private ConnectionState readState;
    /**
     * Running transcript hashes updated by updateHash; Finished and CertificateVerify messages are
     * derived from their state at the moment they are built.
     */
    private MD5Digest md5Hash;
    private SHA1Digest sha1Hash;
    private RecordReader reader;
    private RecordWriter writer;
    private ServerCertificate serverCert;
    /**
     * Client certificate and signingKey are set only when readCertificateRequest finds a usable
     * certificate.
     */
    private ServerCertificate clientCertificate;
    private PublicKey signingKey;
    private byte[] sessionId;
    /**
     * Cached entry used to resume; when non-null after the hello exchange, the handshake skips
     * certificates and key exchange.
     */
    private SessionEntry session;
    private String host;
    private SecureRandom random;
    /**
     * Becomes true only after the Finished messages are exchanged; readLoop reacts to server
     * HelloRequest records only when this and client are both set.
     */
    private boolean handshakeDone;

    public static ServerCertificate CA_CERTIFICATE;
    public static ServerCertificate SERVER_CERTIFICATE;
    public static PublicKey SERVER_PUBLIC_KEY;

    public static final boolean DEBUG = false;

    /**
     * clientSessions maps host name to SessionEntry; serverSessions maps a 32-char string built
     * from the session id bytes to SessionEntry. Both are read and written inside synchronized
     * blocks on the table itself.
     */
    private static Hashtable clientSessions;
    private static Hashtable serverSessions;

    static{
        // Certificates and the server key are parsed once per class load, so a failure here
        // prevents the class from initialising at all.
        CA_CERTIFICATE = new ServerCertificate( CERTIFICATE );
        SERVER_CERTIFICATE = new ServerCertificate( CertificateData.CERTIFICATE );
        SERVER_PUBLIC_KEY = new RsaKeyParser( CertificateData.KEY ).getKey();

        clientSessions = new Hashtable( 8 );

        serverSessions = new Hashtable( 8 );
    }

    /**
     * Creates an unconnected socket; only the random source is set up.
     */
    public SslSocket(){
        random = new SecureRandom();
    }

    /**
     * Server side: wraps an already accepted socket and blocks until the server handshake
     * completes or throws.
     */
    public SslSocket( Socket socket ) throws IOException{
        random = new SecureRandom();
        this.initServer( socket );
    }

    /**
     * Client side: opens a TCP connection to host:port and blocks until the client handshake
     * completes or throws.
     */
    public SslSocket( String host, int port ) throws IOException{
        random = new SecureRandom();
        this.connect( host, port );
    }

    /**
     * Returns a new array one longer than oldBytes with value's low byte at the end; a null
     * oldBytes counts as empty, so appendByte(null, 0x1FF) gives {0xFF}.
     */
    public static final byte[] appendByte( byte[] oldBytes, int value ){
        int oldLength = oldBytes == null ? 0 : oldBytes.length;
        byte[] newBytes = copyOf( oldBytes, oldLength + 1 );

        newBytes[ oldLength ] = (byte)( value & 0xff );

        return newBytes;
    }

    /**
     * Appends value as four big-endian bytes; for example 0x01020304 appended to {0xAA} gives
     * {AA,01,02,03,04}.
     */
    public static final byte[] appendInt( byte[] oldBytes, int value ){
        int oldLength = oldBytes == null ? 0 : oldBytes.length;
        byte[] newBytes = copyOf( oldBytes, oldLength + 4 );

        newBytes[ oldLength ] = (byte)( ( value & 0xff000000 ) >>> 24 );
        newBytes[ oldLength + 1 ] = (byte)( ( value & 0x00ff0000 ) >>> 16 );
        newBytes[ oldLength + 2 ] = (byte)( ( value & 0x0000ff00 ) >>> 8 );
        newBytes[ oldLength + 3 ] = (byte)( value & 0x000000ff );

        return newBytes;
    }

    /**
     * Appends value as eight big-endian bytes; computeMac uses it to encode the 64-bit sequence
     * number.
     */
    public static final byte[] appendLong( byte[] oldBytes, long value ){
        int oldLength = oldBytes == null ? 0 : oldBytes.length;
        byte[] newBytes = copyOf( oldBytes, oldLength + 8 );

        newBytes[ oldLength + 0 ] = (byte)( ( value >>> 56 ) & 0xFF );
        newBytes[ oldLength + 1 ] = (byte)( ( value >>> 48 ) & 0xFF );
        newBytes[ oldLength + 2 ] = (byte)( ( value >>> 40 ) & 0xFF );
        newBytes[ oldLength + 3 ] = (byte)( ( value >>> 32 ) & 0xFF );
        newBytes[ oldLength + 4 ] = (byte)( ( value >>> 24 ) & 0xFF );
        newBytes[ oldLength + 5 ] = (byte)( ( value >>> 16 ) & 0xFF );
        newBytes[ oldLength + 6 ] = (byte)( ( value >>> 8 ) & 0xFF );
        newBytes[ oldLength + 7 ] = (byte)( value & 0xFF );

        return newBytes;
    }

    /**
     * Appends the low 16 bits big-endian; higher bits are dropped, so 0x12345 becomes {0x23,0x45}.
     */
    public static final byte[] appendShort( byte[] oldBytes, int value ){
        int oldLength = oldBytes == null ? 0 : oldBytes.length;
        byte[] newBytes = copyOf( oldBytes, oldLength + 2 );

        newBytes[ oldLength ] = (byte)( ( value & 0xff00 ) >>> 8 );
        newBytes[ oldLength + 1 ] = (byte)( value & 0xff );

        return newBytes;
    }

    /**
     * Appends the low 24 bits big-endian, the length format of handshake headers; for example
     * 0x012345 becomes {01,23,45}.
     */
    public static final byte[] appendUInt24( byte[] oldBytes, int value ){
        int oldLength = oldBytes == null ? 0 : oldBytes.length;
        byte[] newBytes = copyOf( oldBytes, oldLength + 3 );

        newBytes[ oldLength ] = (byte)( ( value & 0xff0000 ) >>> 16 );
        newBytes[ oldLength + 1 ] = (byte)( ( value & 0xff00 ) >>> 8 );
        newBytes[ oldLength + 2 ] = (byte)( value & 0xff );

        return newBytes;
    }

    /**
     * data must not be null, since its length is read directly.
     */
    public static final byte[] concat( byte[] oldBytes, byte[] data ){
        return concatRange( oldBytes, data, 0, data.length );
    }

    /**
     * Returns a new array holding oldBytes (or nothing when null) followed by count bytes of data
     * starting at from; neither input is changed.
     */
    public static final byte[] concatRange( byte[] oldBytes, byte[] data, int from, int count ){
        byte[] newBytes = null;
        int oldLength = oldBytes == null ? 0 : oldBytes.length;

        if( oldBytes == null ){
            newBytes = new byte[ count ];
        }
        else{
            newBytes = copyOf( oldBytes, oldLength + count );
        }

        System.arraycopy( data, from, newBytes, oldLength, count );

        return newBytes;
    }

    /**
     * Does nothing on an unconnected socket. Otherwise it sends the closing alert, closes the TCP
     * socket and drops every per-connection reference, so getInputStream and getOutputStream
     * return null afterwards.
     */
    public final void close() throws IOException{
        if( !isConnected() ){
            return;
        }

        this.sendClose();
        this.socket.close();
        this.socket = null;

        this.inputStream = null;
        this.printStream = null;

        this.reader = null;
        this.writer = null;

        this.pendingState = null;
        this.currentState = null;
        this.readState = null;
        this.writeState = null;

        this.sessionId = null;
        this.session = null;
    }

    /**
     * Returns a new array of the given length, truncating original or padding it with zeros; a
     * null original yields all zeros.
     */
    public static final byte[] copyOf( byte[] original, int length ){
        byte[] newBytes = new byte[ length ];

        if( original != null ){
            System.arraycopy( original, 0, newBytes, 0,
              original.length < length ? original.length : length );
        }

        return newBytes;
    }

    /**
     * The client sends only its selected certificate, while the server sends its own certificate
     * followed by CA_CERTIFICATE.
     */
    private final void sendCertificate() throws IOException{
        CertificateMessage message;

        if( this.client ){
            message = new CertificateMessage( this.clientCertificate, null );
        }
        else{
            message = new CertificateMessage( SERVER_CERTIFICATE, CA_CERTIFICATE );
        }

        this.sendHandshake( HANDSHAKE_CERTIFICATE, message.getBytes() );
    }

    /**
     * Must run after sendClientKeyExchange, because the verify data needs
     * pendingState.masterSecret. The signature goes out behind a 2-byte length prefix, for example
     * 128 signature bytes become 00 80 followed by the 128 bytes.
     */
    private final void sendCertificateVerify() throws IOException{
        CertificateVerify v = new CertificateVerify( this.md5Hash, this.sha1Hash, this.pendingState.masterSecret );
        byte[] sigBytes = this.signingKey.sign( v.getBytes() );
        sigBytes = concat( appendShort( null, sigBytes.length ), sigBytes );

        this.sendHandshake( HANDSHAKE_CERTIFICATE_VERIFY, sigBytes );
    }

    /**
     * The one-byte message is written before writeState moves to pendingState, so every record
     * after this one is MACed and encrypted with the new keys and counted from sequence 0.
     */
    private final void sendChangeCipherSpec() throws IOException{
        byte[] message = new byte[ 1 ];

        message[ 0 ] = 0x01;

        this.writeRecord( CONTENT_CHANGE_CIPHER_SPEC, message );

        this.writeState = this.pendingState;
        this.writeSeq = 0;
    }

    /**
     * The client random is stored in pendingState before sending, because computeMasterSecret and
     * keyBlock read it later.
     */
    private final void sendClientHello() throws IOException{
        ClientHello hello = new ClientHello( this.sessionId, this.random );
        this.pendingState.clientRandom = hello.getClientRandom();
        this.sendHandshake( HANDSHAKE_CLIENT_HELLO, hello.getBytes() );
    }

    /**
     * The server random is kept for key derivation, and the current sessionId and cipherType are
     * echoed to the client.
     */
    private final void sendServerHello() throws IOException{
        ServerHello hello = new ServerHello( this.sessionId, this.random, this.cipherType );
        this.pendingState.serverRandom = hello.getServerRandom();
        this.sendHandshake( HANDSHAKE_SERVER_HELLO, hello.getBytes() );
    }

    /**
     * Sends a header with zero body length: {0x0E,0,0,0}.
     */
    private final void sendServerHelloDone() throws IOException{
        this.sendHandshake( HANDSHAKE_SERVER_HELLO_DONE, null );
    }

    /**
     * A random premaster secret is encrypted with the server certificate's key and sent. The
     * master secret and key block are then derived from the unencrypted copy, so the client's
     * pendingState ciphers are ready before sendChangeCipherSpec.
     */
    private final void sendClientKeyExchange() throws IOException, IndexOutOfBoundsException{
        ClientKeyExchange cke = new ClientKeyExchange( this.random );
        byte[] premaster = cke.getBytes();
        byte[] buffer = this.serverCert.encrypt( this.random, premaster );
        this.sendHandshake( HANDSHAKE_CLIENT_KEY_EXCHANGE, buffer );
        this.computeMasterSecret( premaster );
        this.keyBlock();
        this.pendingState.initCiphers( this.client );
    }

    /**
     * Builds a two-byte alert (level, code) and writes it as one record; any IOException is
     * swallowed, so this can be called from error paths.
     */
    public final void sendAlert( int severity, int type ){
        try{
            byte[] alert = new byte[ 2 ];

            alert[ 0 ] = (byte)severity;
            alert[ 1 ] = (byte)type;

            this.writeRecord( CONTENT_ALERT, alert );
        }
        catch( IOException ignored ){
        }
    }

    /**
     * Clears the reader's current record and switches reads to pendingState with readSeq at 0; the
     * peer's next handshake message (its Finished) must then be decrypted with the new keys.
     */
    private final void switchReadState() throws IOException{
        this.reader.clearRecord();
        this.readState = this.pendingState;
        this.readSeq = 0;
    }

    /**
     * Built from the transcript hashes as they stand, with this side's role, so it covers every
     * handshake message sent or received so far.
     */
    private final void sendFinished() throws IOException{
        FinishedMessage finishedMessage = new FinishedMessage( this.md5Hash, this.sha1Hash, this.client, this.pendingState.masterSecret );

        this.sendHandshake( HANDSHAKE_FINISHED, finishedMessage.getBytes() );
    }

    /**
     * The expected value uses the peer's role and is built before reading, so the peer's own
     * Finished is not part of the hashes it is compared against. A wrong message type or a digest
     * mismatch aborts the handshake.
     */
    private final void verifyFinished() throws IOException{
        FinishedMessage expected = new FinishedMessage( this.md5Hash, this.sha1Hash, !this.client, this.pendingState.masterSecret );

        HandshakeMessage actual = this.reader.readHandshake();

        if( actual.handshakeType != HANDSHAKE_FINISHED ){
            throw new IOException( "Expected Finished" );
        }

        if( !expected.matches( (FinishedMessage)actual ) ){
            throw new IOException( "Handshake failure comparing digests" );
        }
    }

    /**
     * Always sends an alert with level 2 and code 40; t is not inspected.
     */
    public final void fail( Throwable t ){
        this.sendAlert( 2, 40 );
    }

    /**
     * A cached entry for the same host name supplies a session id to offer in ClientHello, while a
     * null id asks for a full handshake.
     */
    private final void connect( String host, int port ) throws IOException, UnknownHostException{
        if( this.socket != null ){
            this.close();
        }
        this.client = true;
        this.socket = new Socket( host, port );
        this.host = host;

        synchronized( clientSessions )
        {
            this.session = (SessionEntry)clientSessions.get( this.host );
        }

        if( this.session == null ){
            this.sessionId = null;
        }
        else{
            this.sessionId = this.session.sessionId;
        }

        this.init();
    }

    /**
     * Server state starts with no host, session or id; readClientHello decides whether to resume.
     */
    private final void initServer( Socket connection ) throws IOException, UnknownHostException{

        if( this.socket != null ){
            this.close();
        }

        this.client = false;
        this.socket = connection;
        this.host = null;
        this.session = null;
        this.sessionId = null;

        this.init();
    }

    /**
     * Order matters: reader, writer and transcript hashes must exist before the handshake starts,
     * and pendingState is created fresh so keys from an earlier connection are never reused.
     */
    private final void init() throws IOException, UnknownHostException{
        this.reader = new RecordReader( this, this.socket.getInputStream() );
        this.writer = new RecordWriter( this, this.socket.getOutputStream() );

        this.md5Hash = new MD5Digest();
        this.sha1Hash = new SHA1Digest();

        this.printStream = new PrintStream( new BufferedOutputStream( this.writer ), true );
        this.inputStream = this.reader;

        this.pendingState = new ConnectionState();
        this.readSeq = 0;
        this.writeSeq = 0;
        this.handshakeDone = false;

        if( this.client ){
            this.clientHandshake();
        }
        else{
            this.serverHandshake();
        }
    }

    public final boolean isConnected(){
        return this.socket != null;
    }

    public final InputStream getInputStream(){
        return this.inputStream;
    }

    public final OutputStream getOutputStream(){
        return this.printStream;
    }

    /**
     * MAC-then-encrypt: the MAC is computed over the plaintext with the current writeSeq and
     * appended, then the whole record including the MAC is encrypted. Before the first
     * change-cipher point, writeState is null and the record goes out unprotected. writeSeq rises
     * after every record sent.
     */
    public final void flush() throws IOException{
        if( this.writeState != null ){
            this.addWriteMac( this.writer.record );
            this.encryptRecord( this.writer.record );
        }

        this.writer.sendRecord();
        this.writeSeq++;
    }

    /**
     * Promotes the negotiated keys to currentState; pendingState becomes null until a new
     * handshake creates another.
     */
    private final void finishHandshake(){
        this.currentState = this.pendingState;
        this.pendingState = null;
    }

    /**
     * Uses readFirstHandshake because this is the opening message of the connection.
     */
    private final void readClientHello() throws IOException{
        HandshakeMessage msg = this.reader.readFirstHandshake();

        if( msg.handshakeType != HANDSHAKE_CLIENT_HELLO ){
            throw new IOException( "Expected ClientHello" );
        }

        ClientHello hello = (ClientHello)msg;
        this.sessionId = hello.getSessionId();

        synchronized( serverSessions )
        {
            if( this.sessionId != null ){
                // The id bytes become a String key with a high byte of 0, one char per byte, so a
                // 32-byte id gives a 32-char key that matches the one stored by serverHandshake.
                this.session = (SessionEntry)serverSessions.get( new String( this.sessionId, 0,
                              0, this.sessionId.length ) );
            }
        }

        this.pendingState.clientRandom = hello.getClientRandom();

        // Resumption reuses the cached master secret, certificate and cipher, and keeps the cached
        // id so the client sees it echoed back.
        if( this.session != null ){
            this.sessionId = this.session.sessionId;
            this.pendingState.masterSecret = this.session.masterSecret;
            this.serverCert = this.session.serverCert;
            this.cipherType = this.session.cipherType;

            return;
        }

        // For a new session the client's cipher choice is taken and a fresh 32-byte random id is
        // issued.
        this.cipherType = hello.getCipherType();

        this.sessionId = new byte[ 32 ];
        this.random.nextBytes( this.sessionId, 0, this.sessionId.length );
    }

    private final void readServerHello() throws IOException{
        HandshakeMessage msg = this.reader.readHandshake();

        if( msg.handshakeType != HANDSHAKE_SERVER_HELLO ){
            throw new IOException( "Expected ServerHello" );
        }

        ServerHello hello = (ServerHello)msg;

        // Resumption happens only if the client offered an id and the server echoed exactly that
        // id; in any other case the server's id is adopted and the cached session is dropped,
        // forcing a full handshake.
        if( this.sessionId == null ||
              !arraysEqual( hello.getServerSessionId(), this.sessionId ) ){
            this.sessionId = hello.getServerSessionId();
            this.session = null;
        }

        if( this.session != null ){
            this.pendingState.masterSecret = this.session.masterSecret;
            this.serverCert = this.session.serverCert;
        }

        this.pendingState.serverRandom = hello.getServerRandom();
    }

    /**
     * Returns false without setting anything when the request yields no certificate; otherwise it
     * stores the chosen certificate and its signing key for sendCertificate and
     * sendCertificateVerify.
     */
    private final boolean readCertificateRequest() throws IOException{
        HandshakeMessage msg = this.reader.readHandshake();

        if( msg.handshakeType != HANDSHAKE_CERTIFICATE_REQUEST ){
            throw new IOException( "Expected Certificate Request" );
        }

        CertificateRequest request = (CertificateRequest)msg;

        if( !request.hasCertificate() ){
            return false;
        }

        request.selectCertificate();

        this.clientCertificate = request.getCertificate();
        this.signingKey = request.getSigningKey();

        return true;
    }

    private final void readServerHelloDone() throws IOException{
        HandshakeMessage msg = this.reader.readHandshake();

        if( msg.handshakeType != HANDSHAKE_SERVER_HELLO_DONE ){
            throw new IOException( "Expected ServerHelloDone" );
        }
    }

    /**
     * After decrypting with SERVER_PUBLIC_KEY, the message bytes are the premaster secret. From
     * them the server derives the same master secret and key block as the client and prepares its
     * pendingState ciphers.
     */
    private final void readClientKeyExchange() throws IOException{
        HandshakeMessage msg = this.reader.readHandshake();

        if( msg.handshakeType != HANDSHAKE_CLIENT_KEY_EXCHANGE ){
            throw new IOException( "Expected ClientKeyExchange" );
        }

        ClientKeyExchange cke = (ClientKeyExchange)msg;

        cke.decrypt( SERVER_PUBLIC_KEY );
        this.computeMasterSecret( cke.getBytes() );
        this.keyBlock();
        this.pendingState.initCiphers( this.client );
    }

    /**
     * The received certificate is checked against the host name given to connect before its key is
     * used for the key exchange.
     */
    private final void readCertificate() throws IOException{
        HandshakeMessage msg = this.reader.readHandshake();

        if( msg.handshakeType != HANDSHAKE_CERTIFICATE ){
            throw new IOException( "Expected Certificate" );
        }

        this.serverCert = ( (CertificateMessage)msg ).getCertificate();
        this.serverCert.check( this.host );
    }

    /**
     * Reads one record and, once readState is set, decrypts it and verifies its MAC, counting it
     * in readSeq. After the client handshake, a server HelloRequest resets the transcript and
     * state and runs a new client handshake, while any other handshake or unknown type throws. On
     * the client, non-empty records that are not application data are consumed and the loop reads
     * again, so it normally returns with an application-data record or an empty one.
     */
    public final void readLoop() throws IOException{
        do{
            this.reader.readRecord( false );

            if( this.reader.record.length > 0 ){
                if( this.readState != null ){
                    this.decryptRecord( this.reader.record );
                    this.verifyMac( this.reader.record );
                }

                this.readSeq++;

                if( this.handshakeDone && this.client ){
                    switch( this.reader.record.type ){
                        case CONTENT_HANDSHAKE:
                            if( this.reader.nextType() == HANDSHAKE_HELLO_REQUEST ){
                                // Server requested a new handshake
                                this.reader.readHandshake();
                                this.serverCert = null;
                                this.sessionId = null;
                                this.session = null;
                                this.md5Hash = new MD5Digest();
                                this.sha1Hash = new SHA1Digest();
                                this.pendingState = new ConnectionState();
                                this.handshakeDone = false;
                                this.clientHandshake();

                                break;
                            }
                            throw new IOException( "Invalid handshake" );

                        case CONTENT_APPLICATION_DATA:
                            break;

                        default:
                            throw new IOException( "Invalid fragment" );
                    }
                }
            }
        }
        while( this.client && this.handshakeDone &&
          this.reader.record.type != CONTENT_APPLICATION_DATA
            && this.reader.record.length != 0 );
    }

    /**
     * Runs once per instance thanks to closeSent. It sends an alert with level 2 and code 0, then
     * discards records until the next type is an alert; read errors end the wait quietly.
     */
    private final void sendClose(){
        if( this.closeSent ){
            return;
        }
        try{
            this.sendAlert( 0x2, 0 );
            do{
                this.reader.record = null;
            }
            while( this.reader.nextType() != CONTENT_ALERT );
        }
        catch( IOException ignored ){
        }

        this.closeSent = true;
    }

    /**
     * Trims the 16-byte MAC off the decrypted record before recomputing it. For example, a
     * 116-byte record keeps 100 data bytes and compares its MAC with bytes 100 to 115. r.length
     * stays trimmed, so readers see only the data.
     */
    private final void verifyMac( Record r ) throws IOException{
        final int macLength = 16;

        byte[] mac;

        r.length -= macLength;
        mac = this.computeMac( r, false );

        this.log( "Calculated MAC", mac );
        this.log( "Actual MAC    ", subBytes( r.buf, r.length, macLength ) );

        if( !arraysEqual( mac, subBytes( r.buf, r.length, macLength ) ) ){
            throw new IOException( "Bad record MAC" );
        }
    }

    /**
     * Appends a 16-byte MAC to the plaintext record, increasing its length before encryptRecord
     * runs.
     */
    private final void addWriteMac( Record r ){
        byte[] mac;

        mac = this.computeMac( r, true );
        r.append( mac, 0, mac.length );
        this.log( "Create MAC", mac );
    }

    /**
     * Computes MD5(secret, 48 inner pad bytes, 8-byte sequence, 1-byte type, 2-byte length, data)
     * and then MD5(secret, 48 outer pad bytes, inner digest). The secret depends on direction and
     * role: a client uses clientMac when writing and serverMac when reading, and a server uses the
     * opposite.
     */
    private final byte[] computeMac( Record r, boolean write ){
        MD5Digest md5 = new MD5Digest();

        int padLength = 48;

        int length = r.length;
        byte type = r.type;
        byte[] secret;

        byte[] pad = new byte[ padLength ];

        if( write ){
            secret = this.client ? this.writeState.clientMac : this.writeState.serverMac;
        }
        else{
            secret = this.client ? this.readState.serverMac : this.readState.clientMac;
        }

        md5.update( secret );

        for( int t = 0; t < padLength; t++ ){
            pad[ t ] = (byte)PAD_INNER;
        }
        md5.update( pad );

        if( write ){
            md5.update( appendLong( null, this.writeSeq ));
        }
        else{
            md5.update( appendLong( null, this.readSeq ));
        }

        if( write ){
            log( "Sequence", appendLong( null, this.writeSeq ));
        }
        else{
            log( "Sequence", appendLong( null, this.readSeq ));
        }

        md5.update( appendByte( null, type ) );
        // Only the low 16 bits of the record length enter the MAC.
        md5.update( appendShort( null, length ) );

        md5.update( r.buf, 0, length );
        byte[] innerHash = md5.digest();
        log( "Phase1 of MAC", innerHash );

        md5.update( secret );

        for( int t = 0; t < padLength; t++ ){
            pad[ t ] = (byte)PAD_OUTER;
        }
        md5.update( pad );
        md5.update( innerHash );

        return md5.digest();
    }

    /**
     * RC4-style in-place stream processing over r.length bytes; on write that length already
     * includes the appended MAC.
     */
    private final void encryptRecord( Record r ){
        this.writeState.writeCipher.process( r.buf, r.buf, 0, r.length );
    }

    private final void decryptRecord( Record r ){
        this.readState.readCipher.process( r.buf, r.buf, 0, r.length );
    }

    /**
     * Both transcript hashes see the same bytes, so Finished and CertificateVerify can combine
     * them.
     */
    public final void updateHash( byte[] allBytes, int startAt, int length ){
        md5Hash.update( allBytes, startAt, length );
        sha1Hash.update( allBytes, startAt, length );

        this.log( "Hashing hand", subBytes( allBytes, startAt, length ) );
    }

    /**
     * Adds a 4-byte header with type and 24-bit length, for example a 40-byte body of type 16
     * starts {0x10,0,0,0x28}. The whole message is hashed before it is written so that a later
     * Finished covers it.
     */
    public final void sendHandshake( int type, byte[] bytes ) throws IOException{
        byte[] message = appendByte( null, type );

        if( bytes != null ){
            message = concat( appendUInt24( message, bytes.length ), bytes );
        }
        else{
            message = appendUInt24( message, 0x00 );
        }

        this.updateHash( message, 0, message.length );
        this.writeRecord( CONTENT_HANDSHAKE, message );
    }

    /**
     * Full handshake: hello, certificate, hello-done, then the client's key exchange and Finished
     * before the server's change-cipher and Finished. Resumption swaps the order, so the server
     * sends its change-cipher and Finished first and then checks the client's. Any failure sends
     * an alert and is rethrown as IOException with the cause attached.
     */
    private final void serverHandshake() throws IOException{
        try{
            this.readClientHello();
            this.sendServerHello();
            if( this.session == null ){
                this.sendCertificate();
                this.sendServerHelloDone();
                this.readClientKeyExchange();
                this.switchReadState();
                this.verifyFinished();
                this.sendChangeCipherSpec();
                this.sendFinished();
                this.finishHandshake();

                if( this.session == null ){
                    // Only completed full handshakes are cached, using the same id-to-string key
                    // that readClientHello looks up.
                    synchronized( serverSessions )
                    {
                        serverSessions.put( new String( this.sessionId, 0, 0, this.sessionId.length ),
                          new SessionEntry( this.sessionId, this.currentState.masterSecret,
                                            this.cipherType, this.serverCert ) );
                    }
                }
            }
            else{
                // Resumed sessions already have the master secret, so only a fresh key block from
                // the new randoms is needed.
                this.keyBlock();
                this.pendingState.initCiphers( this.client );
                this.sendChangeCipherSpec();
                this.sendFinished();
                this.switchReadState();
                this.verifyFinished();

                this.finishHandshake();
            }

            this.writer.setType( CONTENT_APPLICATION_DATA );
            this.handshakeDone = true;
        }
        catch( Throwable t ){
            System.err.println( "Caught exception" );
            t.printStackTrace();

            this.fail( t );
            throw new IOException( "Handshake failed", t );
        }
    }

    /**
     * Full handshake: hello, then the server's certificate, optional certificate request and
     * hello-done. After that the client sends its certificate if one was chosen, its key exchange,
     * the verify signature, then change-cipher and Finished before checking the server's Finished.
     * When resuming, the client reads the server's Finished first and answers with its own.
     */
    private final void clientHandshake() throws IOException{
        try{
            boolean gotRequest = false;

            this.sendClientHello();
            this.readServerHello();

            if( this.session == null ){
                this.readCertificate();
                if( this.reader.peekHandshakeType() == HANDSHAKE_CERTIFICATE_REQUEST ){
                    if( !( gotRequest = this.readCertificateRequest() ) ){
                        // Level 1 with code 41 is sent when the server asked for a certificate
                        // that cannot be supplied, and the handshake then continues without one.
                        this.sendAlert( 1, 41 );
                    }
                }

                this.readServerHelloDone();
                if( gotRequest ){
                    this.sendCertificate();
                    this.sendClientKeyExchange();
                    this.sendCertificateVerify();
                }
                else{
                    this.sendClientKeyExchange();
                }
                this.sendChangeCipherSpec();
                this.sendFinished();
                this.switchReadState();

                this.verifyFinished();

                this.finishHandshake();

                if( this.session == null ){

                    synchronized( clientSessions )
                    {
                        // The cache is keyed by host name, so a later connect to the same host
                        // offers this session id.
                        clientSessions.put( this.host,
                          new SessionEntry( this.sessionId, this.currentState.masterSecret,
                                            this.cipherType, this.serverCert ) );
                    }
                }
            }
            else{
                this.keyBlock();
                this.pendingState.initCiphers( this.client );
                this.switchReadState();

                this.verifyFinished();
                this.sendChangeCipherSpec();
                this.sendFinished();

                this.finishHandshake();
            }
            this.writer.setType( CONTENT_APPLICATION_DATA );
            this.handshakeDone = true;
        }
        catch( Throwable t ){
            System.err.println( "Caught exception" );
            t.printStackTrace();

            this.fail( t );
            throw new IOException( "Handshake failed", t );
        }
    }

    /**
     * Moves the bytes after the erased range left by nBytes; the array keeps its length and its
     * last nBytes slots are left unchanged. For example {a,b,c,d,e} with eraseAt 1 and nBytes 2
     * becomes {a,d,e,d,e}.
     */
    public static final void removeRange( byte[] originalBytes, int eraseAt, int nBytes ){
        System.arraycopy( originalBytes, eraseAt + nBytes, originalBytes, eraseAt,
          originalBytes.length - ( eraseAt + nBytes ) );
    }

    /**
     * Moves bytes from startAt right by shiftBy inside the same array, and bytes pushed past the
     * end are lost. For example {a,b,c,d,e} with startAt 1 and shiftBy 2 becomes {a,b,c,b,c}.
     */
    public static final void shiftRight( byte[] originalBytes, int startAt, int shiftBy ){
        System.arraycopy( originalBytes, startAt, originalBytes, startAt + shiftBy,
          originalBytes.length - ( startAt + shiftBy ) );
    }

    public static final void fill( byte[] allBytes, int startAt, int nBytes, byte value ){
        for( int t = 0; t < nBytes; t++ ){
            allBytes[ startAt + t ] = value;
        }
    }

    /**
     * Sets the record content type, writes the bytes and closes the record; sendAlert,
     * sendChangeCipherSpec and sendHandshake all rely on this one-record-per-call behaviour.
     */
    public final void writeRecord( int type, byte[] arrayToWrite) throws IOException{
        this.writer.setType( type );
        this.writer.write( arrayToWrite );
        this.writer.endRecord();
    }

    /**
     * Maps 0 to 9 to '0' to '9' and 10 to 15 to 'A' to 'F'; any other value gives '?'.
     */
    public static final char toHexDigit( int hexByte ){
        char hexDigit = '?';

        if( hexByte >= 0 && hexByte <= 9 ){
            hexDigit = (char)( '0' + hexByte );
        }
        else if( hexByte >= 10 && hexByte <= 15 ){
            hexDigit = (char)( 'A' + ( hexByte - 10 ) );
        }

        return hexDigit;
    }

    public static final void logBytes( String message, byte[] allBytes ){
    }

    /**
     * One expansion step: SHA-1 over the first labelLength label bytes, the secret and both
     * randoms, then MD5 over the secret and that SHA-1 result. The 16-byte MD5 output is appended
     * to output. clientSeed puts the client random first, otherwise the server random goes first.
     */
    private final byte[] prf( byte[] output, boolean clientSeed, byte[] secret, byte[] label, int labelLength ){
        MD5Digest md5 = new MD5Digest();
        SHA1Digest sha = new SHA1Digest();

        sha.update( label, 0, labelLength );
        sha.update( secret );

        if( clientSeed ){
            sha.update( this.pendingState.clientRandom );
            sha.update( this.pendingState.serverRandom );
        }
        else{
            sha.update( this.pendingState.serverRandom );
            sha.update( this.pendingState.clientRandom );
        }

        byte[] shaOut = sha.digest();

        md5.update( secret );
        md5.update( shaOut );

        return concat( output, md5.digest() );
    }

    /**
     * Both randoms must already be in pendingState. Three steps with labels "A", "BB" and "CCC"
     * each add 16 bytes, giving a 48-byte master secret.
     */
    private final void computeMasterSecret( byte[] premaster ){
        byte[] label = new byte[ 3 ];
        this.pendingState.masterSecret = null;

        label[ 0 ] = (byte)'A';
        this.pendingState.masterSecret = prf( this.pendingState.masterSecret, true, premaster, label, 1 );

        label[ 0 ] = (byte)'B';
        label[ 1 ] = (byte)'B';
        this.pendingState.masterSecret = prf( this.pendingState.masterSecret, true, premaster, label, 2 );

        label[ 0 ] = (byte)'C';
        label[ 1 ] = (byte)'C';
        label[ 2 ] = (byte)'C';
        this.pendingState.masterSecret = prf( this.pendingState.masterSecret, true, premaster, label, 3 );

        this.log( "Master Secret", this.pendingState.masterSecret );
    }

    // Expands the master secret into MAC secrets, keys and IVs
    private final void keyBlock(){
        // For cipher 4, blockCount is (2*(16+16+0)+15)/16 = 4, giving 64 bytes with labels A, BB,
        // CCC and DDDD. For any other cipher it is (2*(16+5)+15)/16 = 3, giving 48 bytes.
        final int hashLength = 16;

        int keyLength = this.cipherType == CIPHER_RC4_128_MD5 ? 16 : 5;

        int fullKeyLength = 16;

        int ivLength = 0;

        int blockCount = ( ( this.cipherType == CIPHER_RC4_128_MD5 ? 2 * ( hashLength + fullKeyLength + ivLength ) : 2 * ( hashLength + keyLength ) ) + 16 - 1 ) / 16;

        byte[] label = new byte[ 9 + 18 ];
        byte[] keyBlock = null;

        for( int t = 0; t < blockCount; t++ ){
            for( int t2 = 0; t2 <= t; t2++ ){
                label[ t2 ] = (byte)( 'A' + t );
            }

            // Block t uses t+1 copies of the letter 'A'+t as its label.
            keyBlock = this.prf( keyBlock, false, this.pendingState.masterSecret, label, t + 1 );
        }

        int index = 0;

        // Layout: client MAC secret in bytes 0 to 15, server MAC secret in bytes 16 to 31, then
        // the client key followed by the server key.
        this.pendingState.clientMac = subBytes( keyBlock, index, hashLength );index += hashLength;
        this.pendingState.serverMac = subBytes( keyBlock, index, hashLength );index += hashLength;

        if( this.cipherType == CIPHER_RC4_128_MD5 ){
            this.pendingState.clientKey = subBytes( keyBlock, index, fullKeyLength );index += fullKeyLength;
            this.pendingState.serverKey = subBytes( keyBlock, index, fullKeyLength );index += fullKeyLength;
            // ivLength is 0, so subBytes returns null and both IVs stay null.
            this.pendingState.clientIv = subBytes( keyBlock, index, ivLength );index += ivLength;
            this.pendingState.serverIv = subBytes( keyBlock, index, ivLength );index += ivLength;

            return;
        }

        MD5Digest md5 = new MD5Digest();

        // The short keys sit at bytes 32 to 36 and 37 to 41 and are widened to 16 bytes by MD5.
        // The client key is hashed with client-then-server random, and the server key with
        // server-then-client random.
        this.pendingState.clientKey = subBytes( keyBlock, index, keyLength );index += keyLength;
        this.pendingState.serverKey = subBytes( keyBlock, index, keyLength );index += keyLength;

        md5.update( this.pendingState.clientKey );
        md5.update( this.pendingState.clientRandom );
        md5.update( this.pendingState.serverRandom );
        this.pendingState.clientKey = md5.digest();
        md5.update( this.pendingState.serverKey );
        md5.update( this.pendingState.serverRandom );
        md5.update( this.pendingState.clientRandom );
        this.pendingState.serverKey = md5.digest();
    }

    /**
     * Returns null for a null source or a zero length instead of an empty array; other ranges are
     * copied, and an out-of-range request throws.
     */
    public static final byte[] subBytes( byte[] allBytes, int startFrom, int length ){
        if( allBytes == null || length == 0 ){
            return null;
        }

        byte[] newBytes = new byte[ length ];
        System.arraycopy( allBytes, startFrom, newBytes, 0, length );

        return newBytes;
    }

    /**
     * Two null arrays match and one null array does not. Otherwise each byte is cast to char and
     * lowercased before comparing length positions; the caller must keep both ranges in bounds.
     */
    public static final boolean regionMatchesIgnoreCase( byte[] allBytesRegion, int regionStart,
      int length, byte[] allBytesArray, int arrayStart ){
        if( allBytesRegion == null ){
            return allBytesArray == null;
        }
        else if( allBytesArray == null ){
            return false;
        }

        for( int t = 0; t < length; t++ ){
            if( Character.toLowerCase( (char)allBytesRegion[ regionStart + t ] ) != Character.toLowerCase( (char)allBytesArray[ arrayStart + t ] ) ){
                return false;
            }
        }

        return true;
    }

    public static final boolean regionMatches( byte[] allBytesRegion, int regionStart,
      int length, byte[] allBytesArray, int arrayStart ){
        if( allBytesRegion == null ){
            return allBytesArray == null;
        }
        else if( allBytesArray == null ){
            return false;
        }

        for( int t = 0; t < length; t++ ){
            if( allBytesRegion[ regionStart + t ] != allBytesArray[ arrayStart + t ] ){
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the absolute index of the first b within length bytes from regionStart, or -1 if it
     * is absent.
     */
    public static final int indexOf( byte[] allBytesRegion, int regionStart,
      int length, byte b ){
        for( int t = 0; t < length; t++ ){
            if( allBytesRegion[ regionStart + t ] == b ){
                return regionStart + t;
            }
        }

        return -1;
    }

    /**
     * Tries every start offset from 0 to length-findLength, checking the first character before
     * the full comparison, and returns an absolute index into allBytesRegion. For example,
     * searching "host" in "xxHost" from 0 with length 6 returns 2. When findLength exceeds length,
     * the result is -1.
     */
    public static final int indexOfIgnoreCase( byte[] allBytesRegion, int regionStart, int length,
      byte[] find, int startAt, int findLength ){

        for( int regionOffset = 0; regionOffset <= length - findLength; regionOffset++ ){
            if( Character.toLowerCase( (char)allBytesRegion[ regionStart + regionOffset ] ) == Character.toLowerCase( (char)find[ startAt ] ) && regionMatchesIgnoreCase( allBytesRegion, regionStart + regionOffset, findLength, find, startAt ) ){
                return regionStart + regionOffset;
            }
        }

        return -1;
    }

    /**
     * Same scan as indexOfIgnoreCase but with exact byte comparison.
     */
    public static final int indexOf( byte[] allBytesRegion, int regionStart, int length,
      byte[] find, int startAt, int findLength ){

        for( int regionOffset = 0; regionOffset <= length - findLength; regionOffset++ ){
            if( allBytesRegion[ regionStart + regionOffset ] == find[ startAt ] && regionMatches( allBytesRegion, regionStart + regionOffset, findLength, find, startAt ) ){
                return regionStart + regionOffset;
            }
        }

        return -1;
    }

    /**
     * Null equals only null; otherwise lengths and every byte must match.
     */
    public static final boolean arraysEqual( byte[] allBytesFirst, byte[] allBytesSecond ){
        if( allBytesFirst == null ){
            return allBytesSecond == null;
        }
        else if( allBytesSecond == null ){
            return false;
        }

        if( allBytesFirst.length != allBytesSecond.length ){
            return false;
        }

        for( int t = 0; t < allBytesFirst.length; t++ ){
            if( allBytesFirst[ t ] != allBytesSecond[ t ] ){
                return false;
            }
        }

        return true;
    }

    public final void log( String s, byte[] b ){
    }

    /**
     * Uses the JDK's char-range getBytes, which keeps the low 8 bits of each char; allBytes must
     * have room for s.length() bytes from start.
     */
    public static final void putString( byte[] allBytes, int start, String s ){
        s.getBytes( 0, s.length(), allBytes, start );
    }
}
