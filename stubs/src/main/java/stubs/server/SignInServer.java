// STAND-IN, not part of the program: a small local replacement of the sign-in service (which cannot be had), so
// that the program's SignInAction can sign in a member listed in members.properties of the FilestoreServer folder.
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the sign-in service, started by {@link FilestoreServer}. A GET answers the sign-in page; a POST to
 * <code>/config/login</code> with the form <code>login=&lt;member&gt;&amp;passwd=&lt;password&gt;&amp;</code> of a
 * member=password line of members.properties gets the cookies <code>Y=&lt;member&gt;</code> and
 * <code>T=&lt;session&gt;</code>, with which the filestore stand-in knows the member; anyone else gets the page again.
 * A plain socket server, because the program ends its request lines with a bare line feed.
 */
class SignInServer extends Thread {

    /** The sign-in page. */
    private static final String PAGE = "<HTML><BODY><FORM METHOD=\"POST\" ACTION=\"/config/login\">"
            + "<INPUT NAME=\"login\"> <INPUT TYPE=\"PASSWORD\" NAME=\"passwd\"> <INPUT TYPE=\"SUBMIT\"></FORM></BODY></HTML>";

    /** The filestore stand-in that keeps the sessions. */
    private final FilestoreServer filestore;

    /** The socket to answer on. */
    private final ServerSocket socket;

    SignInServer(FilestoreServer filestore, int port) throws IOException {
        super("SignInServer");
        this.filestore = filestore;
        this.socket = new ServerSocket(port);
    }

    /**
     * Answers each connection on a thread of its own (the program reads the sign-in page while its login
     * connection is open).
     */
    public void run() {
        while (true) {
            try {
                Socket accepted = socket.accept();
                new Thread(() -> answer(accepted), "SignInRequest").start();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers one request.
     */
    private void answer(Socket accepted) {
        try (Socket s = accepted) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
            String request = String.valueOf(in.readLine());
            int length = 0;
            for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring("content-length:".length()).trim());
                }
            }
            char[] body = new char[length];
            for (int n = 0, read = 0; n < length && read != -1; n += read) {
                read = in.read(body, n, length - n);
            }
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : new String(body).split("&")) {
                int equals = pair.indexOf('=');
                if (equals != -1) {
                    form.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
                }
            }
            Properties members = new Properties();
            try (Reader reader = Files.newBufferedReader(filestore.members(), ISO_8859_1)) {
                members.load(reader);
            }
            catch (IOException e) {
                System.out.println("No members: " + e);
            }
            String member = form.get("login");
            String reply = "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n";
            if (request.startsWith("POST /config/login ") && member != null
                    && form.get("passwd") != null && form.get("passwd").equals(members.getProperty(member))) {
                String session = UUID.randomUUID().toString();
                filestore.sessions.put(session, member);
                reply += "Set-Cookie: Y=" + member + "; path=/\r\nSet-Cookie: T=" + session + "; path=/\r\n";
            }
            System.out.println(request + (member == null ? "" : " " + member) + (reply.contains("T=") ? " signed in" : ""));
            s.getOutputStream().write((reply + "\r\n" + PAGE).getBytes(ISO_8859_1));
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
