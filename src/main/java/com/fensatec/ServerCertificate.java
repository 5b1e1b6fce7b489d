package com.fensatec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * An X.509 certificate in DER, kept whole for sending, with the RSA public key read from it.
 */
public final class ServerCertificate {

    final byte[] bytes;
    private final PublicKey key;

    ServerCertificate( byte[] bytes ){
        RsaKeyParser parser = new RsaKeyParser( bytes );

        this.bytes = bytes;

        parser.enter( 0x30 );
        parser.enter( 0x30 );
        if( parser.peekTag() == 0xA0 ){
            // Version 3: the version field comes first
            parser.skip();
        }
        // Serial number, signature algorithm, issuer, validity and subject
        for( int t = 0; t < 5; t++ ){
            parser.skip();
        }

        parser.enter( 0x30 );
        parser.skip();
        parser.enter( 0x03 );
        // The bit string's count of unused bits
        parser.offset++;
        parser.enter( 0x30 );

        BinaryBigInt modulus = parser.readInteger();
        this.key = new PublicKey( modulus, parser.readInteger() );
    }

    // PKCS#1 v1.5 block type 2 of the data, encrypted with the public key
    final byte[] encrypt( SecureRandom random, byte[] data ){
        return this.key.power( this.key.pad( data, random ) );
    }

    // Refuses a certificate that neither the library's own nor the CA certificate signed, that is
    // out of date or that names another host
    final void check( String host ) throws IOException{
        try{
            X509Certificate cert = this.x509();

            cert.checkValidity();
            if( !signedBy( cert, SslSocket.SERVER_CERTIFICATE ) && !signedBy( cert, SslSocket.CA_CERTIFICATE ) ){
                throw new IOException( "Certificate not signed by a trusted certificate" );
            }
            if( !names( cert, host ) ){
                throw new IOException( "Certificate not for " + host );
            }
        }
        catch( GeneralSecurityException | InvalidNameException e ){
            throw new IOException( "Bad certificate", e );
        }
    }

    private final X509Certificate x509() throws GeneralSecurityException{
        return (X509Certificate)CertificateFactory.getInstance( "X.509" ).generateCertificate( new ByteArrayInputStream( this.bytes ) );
    }

    private static boolean signedBy( X509Certificate cert, ServerCertificate issuer ) throws GeneralSecurityException{
        try{
            cert.verify( issuer.x509().getPublicKey() );

            return true;
        }
        catch( SignatureException e ){
            return false;
        }
    }

    // The DNS names and addresses of the certificate when it has any, else its subject's common names
    private static boolean names( X509Certificate cert, String host ) throws GeneralSecurityException, InvalidNameException{
        Collection<List<?>> alternativeNames = cert.getSubjectAlternativeNames();

        if( alternativeNames != null ){
            for( List<?> name : alternativeNames ){
                if( ( name.get( 0 ).equals( 2 ) || name.get( 0 ).equals( 7 ) ) && host.equalsIgnoreCase( (String)name.get( 1 ) ) ){
                    return true;
                }
            }

            return false;
        }
        for( Rdn rdn : new LdapName( cert.getSubjectX500Principal().getName() ).getRdns() ){
            if( rdn.getType().equalsIgnoreCase( "CN" ) && host.equalsIgnoreCase( rdn.getValue().toString() ) ){
                return true;
            }
        }

        return false;
    }
}
