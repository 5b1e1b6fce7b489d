/*
 * Checks BinaryBigInt against BigInteger over each ordered pair of a fixed set of values. It
 * covers the byte round trip, byteLength, both increment paths, add, subtract, multiply,
 * truncating division, mod and modPow. big and value convert through magnitude bytes and a sign,
 * so each assertion compares BigIntegers.
 */
package com.fensatec;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Random;
import org.junit.Test;

/**
 * BinaryBigInt against java.math.BigInteger, on values around the chunk boundaries and of RSA size.
 */
public class BinaryBigIntTest {

    static BinaryBigInt big( BigInteger value ){
        BinaryBigInt magnitude = new BinaryBigInt();
        // setBytes is given only the magnitude; a negative value is then built as 0 minus that
        // magnitude.
        magnitude.setBytes( value.abs().toByteArray() );

        if( value.signum() >= 0 ){
            return magnitude;
        }

        BinaryBigInt negative = new BinaryBigInt();
        BinaryBigInt.subtract( negative, new BinaryBigInt(), magnitude );

        return negative;
    }

    static BigInteger value( BinaryBigInt big ){
        byte[] bytes = new byte[ big.byteLength() ];
        big.toBytes( bytes );

        BigInteger magnitude = new BigInteger( 1, bytes );

        return big.isNegative() ? magnitude.negate() : magnitude;
    }

    static BigInteger[] values(){
        // A fixed seed gives the same values on each run, so a failure repeats.
        Random random = new Random( 7 );
        int[] bits = { 1, 29, 30, 31, 60, 61, 200, 1024 };
        BigInteger[] values = new BigInteger[ 2 * bits.length + 1 ];

        values[ 0 ] = BigInteger.ZERO;
        for( int t = 0; t < bits.length; t++ ){
            // Setting the top bit gives each value exactly that many bits: 30 bits gives a value
            // from 2^29 up to 2^30 - 1.
            BigInteger value = new BigInteger( bits[ t ], random ).setBit( bits[ t ] - 1 );
            values[ 2 * t + 1 ] = value;
            // The negative partner is shifted by t, so for t = 2 it is -value - 2.
            values[ 2 * t + 2 ] = value.negate().subtract( BigInteger.valueOf( t ) );
        }

        return values;
    }

    @Test
    public void arithmeticMatchesBigInteger(){
        for( BigInteger a : values() ){
            assertEquals( a, value( big( a ) ) );
            // Bytes of the magnitude: 0 gives 0, a 29-bit value gives 4, and 1024 bits give 128.
            assertEquals( ( a.abs().bitLength() + 7 ) / 8, big( a ).byteLength() );

            // a + 1 both ways, with no negative zero from -1
            BinaryBigInt up = big( a );
            BinaryBigInt down = big( a );
            BinaryBigInt.increment( up );
            // Adding 1 by subtracting -1 must match increment, including its sign.
            BinaryBigInt.continueSub( down, -1 );
            for( BinaryBigInt next : new BinaryBigInt[]{ up, down } ){
                assertEquals( a.add( BigInteger.ONE ), value( next ) );
                assertEquals( a.add( BigInteger.ONE ).signum() < 0, next.isNegative() );
            }

            for( BigInteger b : values() ){
                BinaryBigInt result = new BinaryBigInt();
                String pair = a + ", " + b;

                BinaryBigInt.add( result, big( a ), big( b ) );
                assertEquals( pair, a.add( b ), value( result ) );
                BinaryBigInt.subtract( result, big( a ), big( b ) );
                assertEquals( pair, a.subtract( b ), value( result ) );
                BinaryBigInt.multiply( result, big( a ), big( b ) );
                assertEquals( pair, a.multiply( b ), value( result ) );

                if( b.signum() != 0 ){
                    BinaryBigInt remainder = new BinaryBigInt();
                    // Division truncates toward zero and the remainder takes a's sign: -7 and 2
                    // give -3 and -1.
                    BinaryBigInt.divideAndRemainder( result, remainder, big( a ), big( b ) );
                    assertEquals( pair, a.divide( b ), value( result ) );
                    assertEquals( pair, a.remainder( b ), value( remainder ) );
                }

                if( b.signum() > 0 ){
                    // Compared with mod rather than remainder, so a negative a must give a result
                    // from 0 to b - 1: -7 mod 3 is 2.
                    BinaryBigInt.remainder( result, big( a ), big( b ) );
                    assertEquals( pair, a.mod( b ), value( result ) );
                }

                // a serves as both base and exponent, tried only for positive a and a modulus
                // above 1.
                if( b.compareTo( BigInteger.ONE ) > 0 && a.signum() > 0 ){
                    BinaryBigInt.modPow( result, big( a ), big( a ), big( b ) );
                    assertEquals( pair, a.modPow( a, b ), value( result ) );
                }
            }
        }
    }
}
