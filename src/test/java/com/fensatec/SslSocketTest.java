/*
 * Exercises the library's SslSocket client and server over loopback SSL 3.0 connections: against
 * each other, against JSSE peers built by jsse, jsseServer and jsseClient, and through a relay
 * that alters one record. Each test runs the accepting side as a background task and drives the
 * connecting side on the test thread. Most tests then wait on that task's Future, so that
 * assertions and exceptions raised in the background surface through get. JVM-wide security
 * settings are set once when the class loads, so JSSE accepts SSL 3.0, the RC4 suites and
 * renegotiation. The echo helpers send lines both ways, and session IDs are compared to detect
 * resumption.
 */
package com.fensatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.Test;

/**
 * The library's client and server against each other and against JDK 17's JSSE speaking SSL 3.0.
 */
public class SslSocketTest {

    /**
     * The only suite the JSSE server enables, so every handshake with jsseServer must agree on it.
     */
    static final String SUITE = "SSL_RSA_WITH_RC4_128_MD5";

    static{
        // Emptying both disabled-algorithm lists lets JSSE use SSLv3, RC4, MD5 and the export
        // suite. Setting them in the static initializer puts them in place before any SSLContext
        // in this JVM is created.
        Security.setProperty( "jdk.tls.disabledAlgorithms", "" );
        Security.setProperty( "jdk.certpath.disabledAlgorithms", "" );
        // SSL 3.0 carries no renegotiation_info extension, so JSSE would refuse the renegotiation
        // that clientFollowsHelloRequest starts without this.
        System.setProperty( "sun.security.ssl.allowUnsafeRenegotiation", "true" );
        // SSL 3.0 has no extended master secret, without which JSSE resumes no session
        System.setProperty( "jdk.tls.useExtendedMasterSecret", "false" );
    }

    /**
     * A cached pool is used so that tasks which block on accept or read, including nested ones
     * started from other tasks, never wait for a free thread.
     */
    private static final ExecutorService THREADS = Executors.newCachedThreadPool();

    static <T> Future<T> background( Callable<T> task ){
        return THREADS.submit( task );
    }

    /**
     * Decodes with the platform default charset, which is enough for the ASCII lines these tests
     * send.
     */
    static BufferedReader lines( InputStream in ){
        return new BufferedReader( new InputStreamReader( in ) );
    }

    // The library's own key as a JDK key: its PKCS#1 form wrapped in PKCS#8
    static PrivateKey privateKey() throws Exception{
        byte[] rsa = HexCodec.decode( "300D06092A864886F70D0101010500" );
        // Puts together the body of a PKCS#8 PrivateKeyInfo: version INTEGER 0 (tag 2, length 1,
        // value 0), the algorithm bytes above, and the PKCS#1 key inside an OCTET STRING (tag 4).
        byte[] info = SslSocket.concat( SslSocket.concat( new byte[]{ 2, 1, 0 }, rsa ), der( 4, CertificateData.KEY ) );

        // Tag 0x30 wraps the body in the outer SEQUENCE that PKCS8EncodedKeySpec expects.
        return KeyFactory.getInstance( "RSA" ).generatePrivate( new PKCS8EncodedKeySpec( der( 0x30, info ) ) );
    }

    private static byte[] der( int tag, byte[] content ){
        // Writes the tag, then 0x82, which in DER announces a length in the next two bytes, then
        // the length from appendShort. The long form is always used, so content is limited to
        // 65535 bytes.
        return SslSocket.concat( SslSocket.appendShort( new byte[]{ (byte)tag, (byte)0x82 }, content.length ), content );
    }

    static X509Certificate certificate( byte[] der ) throws Exception{
        return (X509Certificate)CertificateFactory.getInstance( "X.509" )
          .generateCertificate( new java.io.ByteArrayInputStream( der ) );
    }

    static SSLContext jsse() throws Exception{
        return jsse( CertificateData.CERTIFICATE );
    }

    // JSSE with the library's key and the given certificate as its own, trusting any peer
    static SSLContext jsse( byte[] certificate ) throws Exception{
        // The keystore exists only in memory: loading with null creates it empty, and the empty
        // password must match the one passed to managers.init.
        KeyStore keys = KeyStore.getInstance( "PKCS12" );
        keys.load( null, null );
        keys.setKeyEntry( "key", privateKey(), new char[ 0 ], new Certificate[]{ certificate( certificate ) } );

        KeyManagerFactory managers = KeyManagerFactory.getInstance( "SunX509" );
        managers.init( keys, new char[ 0 ] );

        // This accepts every chain, so in clientRefusesCertificateOfAnotherHostOrSigner the JSSE
        // side never rejects anything; any refusal comes from the library client.
        TrustManager trustAll = new X509TrustManager(){
            public void checkClientTrusted( X509Certificate[] chain, String type ){
            }

            public void checkServerTrusted( X509Certificate[] chain, String type ){
            }

            public X509Certificate[] getAcceptedIssuers(){
                return new X509Certificate[ 0 ];
            }
        };

        SSLContext context = SSLContext.getInstance( "SSL" );
        context.init( managers.getKeyManagers(), new TrustManager[]{ trustAll }, null );

        return context;
    }

    static SSLServerSocket jsseServer( SSLContext context ) throws Exception{
        // Port 0 takes a free ephemeral port, which callers read back with getLocalPort.
        SSLServerSocket server = (SSLServerSocket)context.getServerSocketFactory().createServerSocket( 0 );

        server.setEnabledProtocols( new String[]{ "SSLv3" } );
        server.setEnabledCipherSuites( new String[]{ SUITE } );

        return server;
    }

    static SSLSocket jsseClient( SSLContext context, int port, String suite ) throws Exception{
        SSLSocket client = (SSLSocket)context.getSocketFactory().createSocket( "localhost", port );

        client.setEnabledProtocols( new String[]{ "SSLv3" } );
        client.setEnabledCipherSuites( new String[]{ suite } );

        return client;
    }

    // JSSE accepts one connection, echoes one line, sees the end of the stream and gives the session
    static Future<SSLSession> jsseEcho( SSLServerSocket server ){
        return background( () -> {
            // accept is the first thing this task does, so the Future can be created before the
            // client connects.
            try( SSLSocket socket = (SSLSocket)server.accept() ){
                BufferedReader in = lines( socket.getInputStream() );

                new PrintStream( socket.getOutputStream(), true ).println( in.readLine() );
                // Requires the peer to close the connection after the echo. A failure shows up as
                // an ExecutionException from get.
                assertEquals( -1, in.read() );

                // Callers compare the IDs of these sessions. The JSSE server cache belongs to the
                // SSLContext, so equal IDs from one server mean the second handshake resumed.
                return socket.getSession();
            }
        } );
    }

    // The library's server echoes the lines of one connection until the stream ends, then closes
    static Future<Object> libraryEcho( ServerSocket listener ){
        return background( () -> {
            // The SslSocket constructor runs the server handshake, so a failing handshake ends the
            // task with that exception.
            SslSocket socket = new SslSocket( listener.accept() );
            BufferedReader in = lines( socket.getInputStream() );

            // readLine returns null once the client closes, which ends the loop. The cast relies
            // on SslSocket handing out a PrintStream.
            for( String line = in.readLine(); line != null; line = in.readLine() ){
                ( (PrintStream)socket.getOutputStream() ).println( line );
            }
            socket.close();

            return null;
        } );
    }

    // The library client writes a line, reads it back and closes
    static void exchange( int port, String line ) throws Exception{
        SslSocket client = new SslSocket( "localhost", port );

        ( (PrintStream)client.getOutputStream() ).println( line );
        assertEquals( line, lines( client.getInputStream() ).readLine() );
        client.close();
        // The second close must not throw, since any exception would fail the test.
        client.close();
    }

    @Test( timeout = 20000 )
    public void clientAndServerEchoLines() throws Exception{
        ServerSocket listener = new ServerSocket( 0 );

        // Both rounds share one listener, and each round starts a fresh server task that accepts
        // exactly one connection.
        for( int t = 0; t < 2; t++ ){
            Future<Object> server = libraryEcho( listener );

            exchange( listener.getLocalPort(), "line " + t );
            server.get( 10, TimeUnit.SECONDS );
        }
        listener.close();
    }

    @Test( timeout = 20000 )
    public void clientClosesOnJsseServerAndResumes() throws Exception{
        SSLServerSocket server = jsseServer( jsse() );
        Future<SSLSession> first = jsseEcho( server );

        exchange( server.getLocalPort(), "hello" );
        // The second echo task starts only after the first exchange, so the two connections are
        // accepted in order.
        Future<SSLSession> second = jsseEcho( server );
        exchange( server.getLocalPort(), "again" );

        assertArrayEquals( first.get( 10, TimeUnit.SECONDS ).getId(), second.get( 10, TimeUnit.SECONDS ).getId() );
        server.close();
    }

    @Test( timeout = 20000 )
    public void serverServesJsseClientsAndResumes() throws Exception{
        ServerSocket listener = new ServerSocket( 0 );
        SSLContext context = jsse();
        // With one SSLContext, the JSSE client cache offers the first session on the second
        // connection. The third entry asks for a different suite, so that connection needs a new
        // full handshake on the export suite.
        String[] suites = { SUITE, SUITE, "SSL_RSA_EXPORT_WITH_RC4_40_MD5" };
        byte[][] ids = new byte[ suites.length ][];

        for( int t = 0; t < suites.length; t++ ){
            Future<Object> server = libraryEcho( listener );

            try( SSLSocket client = jsseClient( context, listener.getLocalPort(), suites[ t ] ) ){
                new PrintStream( client.getOutputStream(), true ).println( suites[ t ] );
                assertEquals( suites[ t ], lines( client.getInputStream() ).readLine() );
                // This proves the library server picked the only suite the client offered.
                assertEquals( suites[ t ], client.getSession().getCipherSuite() );
                ids[ t ] = client.getSession().getId();
            }
            server.get( 10, TimeUnit.SECONDS );
        }
        // Only the first two IDs must match; ids[2] is recorded but not compared.
        assertArrayEquals( ids[ 0 ], ids[ 1 ] );
        listener.close();
    }

    @Test( timeout = 20000 )
    public void serverFailsClientWithoutItsSuites() throws Exception{
        ServerSocket listener = new ServerSocket( 0 );
        Future<SslSocket> server = background( () -> new SslSocket( listener.accept() ) );

        // The client offers only a suite that this test expects the library server to lack.
        try( SSLSocket client = jsseClient( jsse(), listener.getLocalPort(), "SSL_RSA_WITH_RC4_128_SHA" ) ){
            client.startHandshake();
            fail( "handshake completed" );
        }
        catch( SSLHandshakeException e ){
            // JSSE names the received alert in its exception message, so this checks that the
            // server sent handshake_failure.
            assertTrue( e.getMessage(), e.getMessage().contains( "handshake_failure" ) );
        }
        handshakeFails( () -> server.get( 10, TimeUnit.SECONDS ) );
        listener.close();
    }

    // The library's server constructor throws the handshake's failure
    static void handshakeFails( org.junit.function.ThrowingRunnable serverResult ){
        // Future.get wraps the task's exception in ExecutionException, and the cause may be
        // IOException or any of its subclasses.
        assertTrue( assertThrows( ExecutionException.class, serverResult ).getCause() instanceof IOException );
    }

    @Test( timeout = 20000 )
    public void clientRefusesCertificateOfAnotherHostOrSigner() throws Exception{
        byte[] badSignature = CertificateData.CERTIFICATE.clone();
        // The last byte of a DER certificate belongs to its signature value, so flipping one bit
        // there leaves the certificate parseable but breaks its signature.
        badSignature[ badSignature.length - 1 ] ^= 1;
        SSLServerSocket[] servers = { jsseServer( jsse() ), jsseServer( jsse( badSignature ) ) };
        // Server 0 carries the valid certificate but is reached by address instead of host name.
        // Server 1 is reached as localhost but sends the bad signature.
        String[] hosts = { "127.0.0.1", "localhost" };

        for( int t = 0; t < servers.length; t++ ){
            jsseEcho( servers[ t ] );
            int port = servers[ t ].getLocalPort();
            String host = hosts[ t ];

            // The echo tasks are never awaited, because their handshakes are expected to fail.
            assertThrows( IOException.class, () -> new SslSocket( host, port ) );
            servers[ t ].close();
        }
    }

    @Test( timeout = 20000 )
    public void clientAnswersCertificateRequest() throws Exception{
        SSLServerSocket server = jsseServer( jsse() );
        // JSSE then sends a CertificateRequest, and the handshake succeeds only if the library
        // client answers with a certificate and a valid verify message.
        server.setNeedClientAuth( true );
        Future<SSLSession> peer = jsseEcho( server );

        exchange( server.getLocalPort(), "signed" );
        assertArrayEquals( CertificateData.CERTIFICATE, peer.get( 10, TimeUnit.SECONDS ).getPeerCertificates()[ 0 ].getEncoded() );
        server.close();
    }

    @Test( timeout = 20000 )
    public void clientFollowsHelloRequest() throws Exception{
        SSLServerSocket server = jsseServer( jsse() );
        Future<Integer> peer = background( () -> {
            try( SSLSocket socket = (SSLSocket)server.accept() ){
                CountDownLatch renegotiated = new CountDownLatch( 1 );

                // The first call completes the initial handshake. Because the listener is added
                // only after it, the latch counts just the renegotiation.
                socket.startHandshake();
                socket.addHandshakeCompletedListener( event -> renegotiated.countDown() );
                // On a connected socket this sends a HelloRequest to the library client.
                socket.startHandshake();
                // JSSE takes the new handshake in while it reads
                Future<Integer> end = background( () -> socket.getInputStream().read() );
                // The line is written only once the new handshake has completed, so it travels
                // under the renegotiated keys.
                renegotiated.await();
                new PrintStream( socket.getOutputStream(), true ).println( "renegotiated" );

                // The background read returns -1 after client.close, which the test thread
                // asserts.
                return end.get();
            }
        } );

        SslSocket client = new SslSocket( "localhost", server.getLocalPort() );
        assertEquals( "renegotiated", lines( client.getInputStream() ).readLine() );
        client.close();
        assertEquals( -1, (int)peer.get( 10, TimeUnit.SECONDS ) );
        server.close();
    }

    @Test( timeout = 20000 )
    public void tamperedRecordEndsHandshakeWithFailureAlert() throws Exception{
        ServerSocket listener = new ServerSocket( 0 );
        // The library client connects to this relay, which forwards to the library server, so the
        // records in between can be changed.
        ServerSocket relay = new ServerSocket( 0 );
        Future<SslSocket> server = background( () -> new SslSocket( listener.accept() ) );
        // Keeps a raw copy of everything the server sends, so its alert can be searched for
        // afterwards.
        ByteArrayOutputStream fromServer = new ByteArrayOutputStream();

        background( () -> {
            Socket client = relay.accept();
            Socket toServer = new Socket( "localhost", listener.getLocalPort() );

            background( () -> {
                byte[] buffer = new byte[ 4096 ];
                for( int count = toServer.getInputStream().read( buffer ); count > 0; count = toServer.getInputStream().read( buffer ) ){
                    fromServer.write( buffer, 0, count );
                    client.getOutputStream().write( buffer, 0, count );
                }

                return null;
            } );

            // Flips a bit of the MAC of the record after ChangeCipherSpec: the client's Finished
            DataInputStream in = new DataInputStream( client.getInputStream() );
            OutputStream out = toServer.getOutputStream();
            for( int last = 0; ; ){
                byte[] header = new byte[ 5 ];
                in.readFully( header );
                // The record length is the big-endian 16-bit value in header bytes 3 and 4. For
                // example, 0x00 0x28 gives a 40-byte body.
                byte[] body = new byte[ ( ( header[ 3 ] & 0xFF ) << 8 ) | ( header[ 4 ] & 0xFF ) ];
                in.readFully( body );

                // last holds the previous record's content type, so only the record right after
                // ChangeCipherSpec is changed.
                if( last == SslSocket.CONTENT_CHANGE_CIPHER_SPEC ){
                    body[ body.length - 1 ] ^= 1;
                }
                // The loop ends only when readFully throws at the end of the stream, and that
                // exception stays inside this task's Future.
                last = header[ 0 ];
                out.write( SslSocket.concat( header, body ) );
            }
        } );

        assertThrows( IOException.class, () -> new SslSocket( "localhost", relay.getLocalPort() ) );
        handshakeFails( () -> server.get( 10, TimeUnit.SECONDS ) );

        // This is an SSL 3.0 alert record: version 3.0, length 2, level 2 (fatal), description 40
        // (handshake_failure).
        byte[] alert = { SslSocket.CONTENT_ALERT, 3, 0, 0, 2, 2, 40 };
        byte[] sent = fromServer.toByteArray();
        // Matching plain bytes works because the server has not yet sent its own ChangeCipherSpec,
        // so its alert goes out unencrypted.
        assertTrue( SslSocket.indexOf( sent, 0, sent.length, alert, 0, alert.length ) >= 0 );
        listener.close();
        relay.close();
    }
}
