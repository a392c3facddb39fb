/*
 * Tests a telnet echo server started through its main method, over real sockets, with ISO-8859-1
 * so each byte maps to one char. start picks a port and runs main on its own thread, connect
 * retries until the server listens, and talk writes bytes then reads an exact reply length.
 */
package quamemex.terminal.telnet.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class TelnetServerTest
{
    // Telnet's command bytes, as ISO-8859-1 characters.
    private static final String IAC = "\377", DONT = "\376", DO = "\375", WONT = "\374", WILL = "\373",
        SB = "\372", SE = "\360", NOP = "\361";

    // Starts the server as main does, on a free port, and returns that port.
    private static int start() throws Exception
    {
        int port;
        // Port 0 lets the OS pick a free port; this socket closes so the server can bind that
        // port.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        new Thread(() -> TelnetServer.main(new String[] {"" + port})).start();
        return port;
    }

    // Connects a client, waiting while the server starts.
    private static Socket connect(int port) throws Exception
    {
        while (true)
        {
            try
            {
                return new Socket("localhost", port);
            }
            catch (ConnectException e)
            {
                // The test's timeout bounds this retry loop.
                Thread.sleep(100);
            }
        }
    }

    // Sends the bytes and returns the reply of the given length.
    private static String talk(Socket socket, String sent, int length) throws Exception
    {
        socket.getOutputStream().write(sent.getBytes(ISO_8859_1));
        // readNBytes blocks until length bytes arrive or the stream ends, so a length of 0 only
        // sends.
        return new String(socket.getInputStream().readNBytes(length), ISO_8859_1);
    }

    @Test(timeout = 30000)
    public void echoesEachClientItsOwnLine() throws Exception
    {
        int port = start();
        try (Socket a = connect(port); Socket b = connect(port))
        {
            assertEquals("one\r\n", talk(a, "one\r\n", 5));
            assertEquals("two\r\n", talk(b, "two\r\n", 5));
            // Client b leaves mid-subnegotiation; client c then checks the server still echoes for
            // a new connection.
            talk(b, IAC + SB + "\30", 0);
        }
        try (Socket c = connect(port))
        {
            assertEquals("three", talk(c, "three", 5));
        }
    }

    @Test(timeout = 30000)
    public void refusesOptionsAndSkipsCommands() throws Exception
    {
        // Each DO gets a WONT and each WILL a DONT for the same option; the subnegotiation, WONT,
        // DONT and NOP get no reply, and the escaped IAC IAC is echoed still escaped.
        String reply = IAC + WONT + "\1hello\r\n" + IAC + DONT + "\30" + IAC + IAC + "world";
        try (Socket socket = connect(start()))
        {
            assertEquals(reply, talk(socket, IAC + DO + "\1hello\r\n" + IAC + WILL + "\30" + IAC + SB + "\30\1"
                + IAC + SE + IAC + IAC + IAC + WONT + "\3" + IAC + DONT + "\5" + IAC + NOP + "world", reply.length()));
        }
    }
}
