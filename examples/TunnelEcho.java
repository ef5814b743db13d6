import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Starts a listener on a free local port, opens an HTTP tunnel to it that goes straight to the
 * listener (route=direct, so no proxy is needed), sends a line and prints what the server side
 * read and echoed.
 * <p>
 * Run after the build: <code>java -cp target/classes examples/TunnelEcho.java</code>
 */
public class TunnelEcho
{
    public static void main(String[] args) throws Exception
    {
        EndpointListener listener = new EndpointListener("Http,Direct", 0);
        int port = listener.getLocalPort();

        Thread server = new Thread(() -> {
            try {
                Endpoint session = listener.accept();
                BufferedReader in = new BufferedReader(
                    new InputStreamReader(session.getInputStream(), "UTF-8"));
                String line = in.readLine();
                System.out.println("server read:   " + line + "   (" +
                    session.getClass().getSimpleName() + ", full duplex " +
                    session.isFullDuplex() + ")");
                OutputStream out = session.getOutputStream();
                out.write((line + "\n").getBytes("UTF-8"));
                out.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        server.start();

        // The proxy address is not used with route=direct.
        Endpoint tunnel = EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", port, "http",
            "route=direct");
        PrintStream out = new PrintStream(tunnel.getOutputStream(), true, "UTF-8");
        out.println("hello through the tunnel");
        BufferedReader in = new BufferedReader(
            new InputStreamReader(tunnel.getInputStream(), "UTF-8"));
        System.out.println("client got:    " + in.readLine());

        server.join();
        tunnel.close();
        listener.close();
    }
}
