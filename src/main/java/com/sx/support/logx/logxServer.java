/*
 * Runs a plain TCP sink that prints whatever clients send to standard output. start binds a
 * ServerSocket and hands it to a Service thread, which accepts connections in a loop and starts
 * one Processor thread per socket. Each Processor copies the bytes it receives to the console
 * until its peer closes. main starts the server and then keeps the process alive while redrawing a
 * status line.
 */
package com.sx.support.logx;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;

public class logxServer{
    /**
     * Set only by this initializer, so every start binds port 6698.
     */
    private int port = 6698;

    /**
     * Returns -1 when the port cannot be bound, for instance when it is already in use, and 0 once
     * the accept thread is started; it does not wait for any connection.
     */
    public int start(){
        ServerSocket srvs;
        try{
            srvs = new ServerSocket(port);
        }
        catch(IOException e){
            System.out.println(e);
            return -1;
        }
        Service lst = new Service(this, srvs);
        lst.start();
        return 0;
    }

    public static void main(String[] args) throws Exception{
        System.out.println("");
        System.out.println("");
        System.out.println("Usage: logserver -start|-stop [port]");
        System.out.println("where: -start : start log server");
        System.out.println("       -stop  : stop  log server");
        System.out.println("       port   : control port of server[default: 6698]");
        System.out.println("");
        System.out.println("(C)Copyright Northwind Systems Ltd. 2002-2003 All right reserved");
        System.out.println("");
        System.out.println("\n");
        logxServer ls = new logxServer();
        // With no bound port there is nothing to keep alive, so the process exits with status 1.
        if(ls.start() == -1){    System.exit(1); }
        while(true){
            Thread.sleep(1000);
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
            System.out.print("\r" + df.format(new Date()) + " log server is running, waiting for log...");
            // readLine blocks, so the status line is redrawn only after each line of input. Typing
            // exit, in any case, ends the program, connection threads included.
            String str = (System.console() == null) ? null : System.console().readLine();
            // Without a terminal, or at end of input, main stops reading and the server runs on.
            if(str == null){    return; }
            if(str.equalsIgnoreCase("exit")){
                System.exit(0);
            }
        }
    }

    static class Service extends Thread{
        private ServerSocket srvs;
        private Socket acpt;
        private Processor lwt;
        final logxServer server;

        Service(final logxServer server, ServerSocket srvs){
            this.server = server;
            this.srvs = srvs;
        }

        public void run(){
            try{
                while(true){
                    // accept blocks until a client connects; an IOException ends the loop, after
                    // which no further connections are accepted. acpt and lwt only ever hold the
                    // most recent connection and its thread.
                    this.acpt = srvs.accept();
                    this.lwt = new Processor(server, acpt);
                    this.lwt.start();
                }
            }catch(IOException e){
                System.out.println(e);
                return;
            }
        }
    }

    static class Processor extends Thread{
        Socket sock;
        InputStream is;
        byte[] buf;
        int b;
        String msg;
        final logxServer server;

        Processor(final logxServer server, Socket sock){
            this.server = server;
            // Each connection gets its own 4096-byte buffer, so one read prints at most that many
            // bytes.
            this.buf = new byte[4096];
            this.sock = sock;
        }

        public void run(){
            try{
                while(true){
                    this.is = sock.getInputStream();
                    this.b = this.is.read(buf);
                    if(b == -1){    break; }
                    // Bytes are decoded with the platform default charset and printed without an
                    // added newline, so line breaks come only from the client's data.
                    this.msg = new String(buf, 0, b);
                    System.out.print(msg);
                }
                return;
            }catch(IOException e){
                System.out.println(e);
                return;
            }finally{
                // The connection is closed once its peer is done or a read fails.
                try{    sock.close(); }catch(IOException e){}
            }
        }
    }
}
