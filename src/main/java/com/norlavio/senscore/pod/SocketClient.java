/*
 * Wraps one TCP connection for a PodConnectorIP and logs through PodLog with that connector. open
 * records host, port and read timeout and connects at once, and the stream getters then hand out
 * cached streams of that socket. getOutputStream reconnects to the recorded endpoint when the
 * socket is missing or closed, while getInputStream does not. close releases everything, so the
 * next getOutputStream builds a fresh connection.
 */
package com.norlavio.senscore.pod;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public final class SocketClient
{

    public SocketClient(PodConnectorIP poc)
    {
        socket = null;
        reader = null;
        writer = null;
        outputStream = null;
        connector = poc;
    }

    /**
     * Does nothing while a socket exists, so calling open again without close keeps the old
     * connection even if the host or port changed.
     */
    private void connect()
        throws IOException
    {
        if(socket == null)
        {
            PodLog.logVerbose(connector, "SocketClient", (new StringBuilder("get inet address for: ")).append(host).toString());
            // Accepts a host name or a literal address; an unknown host throws
            // UnknownHostException, an IOException, to the caller.
            InetAddress inetaddress = InetAddress.getByName(host);
            PodLog.logVerbose(connector, "SocketClient", (new StringBuilder("new java.net.Socket for: ")).append(inetaddress.getCanonicalHostName()).append(" and port: ").append(port).toString());
            socket = new Socket(inetaddress, port);
            PodLog.logVerbose(connector, "SocketClient", (new StringBuilder("setSoTimeout java.net.Socket ")).append(timeout).toString());
            // A timeout of 0 lets reads block without limit; otherwise a read that waits longer
            // throws SocketTimeoutException.
            socket.setSoTimeout(timeout);
        }
    }

    /**
     * Each close failure is swallowed so the later resources are still released; host, port and
     * timeout are kept for a reconnect.
     */
    public final void close()
    {
        if(writer != null)
        {
            try
            {
                writer.close();
            }
            catch(Exception exception) { }
            writer = null;
        }
        if(reader != null)
        {
            try
            {
                reader.close();
            }
            catch(Exception exception1) { }
            reader = null;
        }
        if(socket != null)
        {
            try
            {
                socket.close();
            }
            catch(Exception exception2) { }
            socket = null;
        }
        // the streams of the closed socket are dropped, so they are built again for the next one
        inputStream = null;
        outputStream = null;
    }

    /**
     * The timeout is the read timeout in milliseconds. Connects right away, and any failure
     * propagates as IOException.
     */
    public final void open(String host, int port, int timeout)
        throws IOException
    {
        this.port = port;
        this.host = host;
        this.timeout = timeout;
        connect();
    }

    private PodConnectorIP connector;
	private Socket socket;
	private InputStream inputStream;
    BufferedReader reader;
    PrintWriter writer;
    String host;
    int port;
    int timeout;
    DataOutputStream outputStream;

    /**
     * Needs the socket made by open; if that socket cannot supply its stream, the error is logged
     * and null is returned.
     */
    public final InputStream getInputStream()
    {
        if(inputStream == null)
            try
            {
                inputStream = socket.getInputStream();
            }
            catch(IOException ioexception)
            {
                PodLog.logError(connector, "SocketClient", (new StringBuilder("getInputStream - ")).append(ioexception.toString()).toString());
                return null;
            }
        return inputStream;
    }

    public final DataOutputStream getOutputStream()
    {
        try
        {
            if(outputStream == null)
            {
                // Reconnects to the host and port last passed to open, which lets writing resume
                // after close.
                if(socket == null || socket.isClosed())
                    connect();
                outputStream = new DataOutputStream(socket.getOutputStream());
                return outputStream;
            }
        }
        catch(IOException ioexception)
        {
            // A failure to connect or to get the stream is logged and reported as null rather than
            // thrown.
            PodLog.logError(connector, "SocketClient", (new StringBuilder("getDataOutputStream - ")).append(ioexception.toString()).toString());
            return null;
        }
        return outputStream;
    }
}
