/*
 * Command-line demo of SslSocket. The server accepts one connection at a time and writes back each
 * line it reads until the peer closes. The client sends each argument as a line and prints the
 * line read back. Both sides read through a BufferedReader on the socket's input stream and write
 * through its output stream cast to PrintStream.
 */
package com.fensatec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;

/**
 * server PORT: echoes every line of each connection in turn.
 * client HOST PORT LINE...: writes each line and prints the line read back.
 */
public final class Example {

    public static void main( String[] args ) throws IOException{
        if( args.length >= 2 && args[ 0 ].equals( "server" ) ){
            ServerSocket listener = new ServerSocket( Integer.parseInt( args[ 1 ] ) );

            // Never ends; an IOException on one connection is printed, and the loop goes on to the
            // next accept.
            while( true ){
                try{
                    SslSocket ssl = new SslSocket( listener.accept() );
                    BufferedReader in = new BufferedReader( new InputStreamReader( ssl.getInputStream() ) );
                    PrintStream out = (PrintStream)ssl.getOutputStream();

                    for( String line = in.readLine(); line != null; line = in.readLine() ){
                        out.println( line );
                    }
                    ssl.close();
                }
                catch( IOException e ){
                    System.err.println( e );
                }
            }
        }
        else if( args.length >= 3 && args[ 0 ].equals( "client" ) ){
            SslSocket ssl = new SslSocket( args[ 1 ], Integer.parseInt( args[ 2 ] ) );
            BufferedReader in = new BufferedReader( new InputStreamReader( ssl.getInputStream() ) );
            PrintStream out = (PrintStream)ssl.getOutputStream();

            for( int t = 3; t < args.length; t++ ){
                // Each argument waits for its echoed line before the next one is written.
                out.println( args[ t ] );
                System.out.println( in.readLine() );
            }
            ssl.close();
        }
        else{
            System.err.println( "usage: server PORT | client HOST PORT LINE..." );
        }
    }
}
