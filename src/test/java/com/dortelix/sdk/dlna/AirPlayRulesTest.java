/*
 * Checks AirPlay-side rules without the app: how AirPlayResponse parses a header block and body,
 * and how AirPlayDevice derives its id. It also covers how AirPlayClient answers a password
 * challenge and what it does with a connection the TV resets. The last two tests talk to a local
 * fake, either an AirPlayTv with a password or a bare ServerSocket. Each adds an AirPlayDevice to
 * the static AirPlay registry, selects it and removes it again at the end.
 */
package com.dortelix.sdk.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.AirPlayTv;

@RunWith(RobolectricTestRunner.class)
public class AirPlayRulesTest {

    @Test
    public void anAirPlayResponseReadsTheStatusAndOnlyATextParametersBody() {
        // The Content-Type value is mixed case here, and only a text/parameters body is split into
        // name: value pairs.
        AirPlayResponse state = new AirPlayResponse("HTTP/1.1 200 OK\nContent-Type: Text/Parameters\nContent-Length: 37\n",
                "duration: 600.000000\nposition: 12.5\n");
        assertEquals(200, state.statusCode);
        // Values keep their text as sent, trailing zeros included.
        assertEquals("600.000000", state.parameters.get("duration"));
        assertEquals("12.5", state.parameters.get("position"));
        AirPlayResponse plist = new AirPlayResponse("HTTP/1.1 401 Unauthorized\nContent-Type: text/x-apple-plist+xml\n", "<key>a: b</key>");
        assertEquals(401, plist.statusCode);
        // The status is still read from a plist reply, but its body yields no parameters even
        // though it contains a name: value line.
        assertTrue(plist.parameters.isEmpty());
        // The reason phrase is everything after the code, and a null body is accepted.
        assertEquals("Not Found", new AirPlayResponse("HTTP/1.1 404 Not Found\n", null).reasonPhrase);
    }

    @Test
    public void anAirPlayDevicesIdIsTheMd5OfItsAddressAndPortWhateverItsName() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // Ids are 32 uppercase hex digits; the expected values are fixed here, not derived by the
        // test.
        assertEquals("00C97012D96FB37C853B3D2681E6792C", new AirPlayDevice("Den TV", local, 7139).getId());
        assertEquals("A5E0A10BC6CE4E5E033A02CF12A9A155", new AirPlayDevice("Den TV", InetAddress.getByName("10.0.0.1"), 7000).getId());
        // Only the address and port feed the id: the same endpoint under two names gives the same
        // id.
        assertEquals(new AirPlayDevice("Den TV", local, 7000).getId(), new AirPlayDevice("Gone", local, 7000).getId());
        // Ports 7000 and 7001 give different ids.
        assertNotEquals(new AirPlayDevice("Den TV", local, 7000).getId(), new AirPlayDevice("Den TV", local, 7001).getId());
    }

    @Test
    public void theDigestAnswersTheLastChallengeOnEachRequestsOwnPath() throws Exception {
        AirPlayTv tv = new AirPlayTv("Digest TV", "secret").start(0);
        // Both network tests set BRecv.dispatcher to a new TaskManager before using AirPlayClient.
        BRecv.dispatcher = new TaskManager();
        AirPlayDevice root = new AirPlayDevice("Digest TV", InetAddress.getByName("127.0.0.1"), tv.port());
        AirPlay.addDevice(root);
        AirPlay.setSelected(root.getId());
        // With no credentials the TV's challenge goes unanswered, giving 401.
        AirPlay.credentials = null;
        assertEquals(401, AirPlayClient.getState().statusCode);
        AirPlay.credentials = "secret";
        // With the right password, both the rate POST and the state request pass, each on its own
        // path.
        assertEquals(200, AirPlayClient.setRate(1).statusCode);
        assertEquals(200, AirPlayClient.getState().statusCode);
        // The password comparison is case-sensitive: "Secret" fails.
        AirPlay.credentials = "Secret";
        assertEquals(401, AirPlayClient.stop().statusCode);
        AirPlay.credentials = null;
        AirPlay.removeDevice(root.getId());
        tv.stop();
    }

    @Test
    public void aConnectionTheTvBreaksIsClosed() throws Exception {
        ServerSocket tv = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // Accepts one connection and reads the request header up to its blank line. It then
            // closes with linger zero, which makes TCP reset the connection instead of sending a
            // reply.
            try (Socket s = tv.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                while (!in.readLine().isEmpty()) { }
                s.setSoLinger(true, 0); // the TV breaks the connection instead of answering
            } catch (IOException e) { }
        }).start();
        BRecv.dispatcher = new TaskManager();
        AirPlayDevice root = new AirPlayDevice("Broken TV", InetAddress.getByName("127.0.0.1"), tv.getLocalPort());
        AirPlay.addDevice(root);
        AirPlay.setSelected(root.getId());
        // Starts with no cached client socket, so stop must open a fresh connection.
        AirPlayClient.closeSocket();
        // The reset yields a null response rather than an exception.
        assertNull(AirPlayClient.stop());
        // The private static socket field is read by reflection to get the socket that was used.
        Field field = AirPlayClient.class.getDeclaredField("socket");
        field.setAccessible(true);
        Socket client = (Socket) field.get(null);
        // A further stop throws a RuntimeException.
        assertThrows(RuntimeException.class, AirPlayClient::stop);
        // The socket captured after the reset has been closed.
        assertTrue(client.isClosed());
        AirPlay.removeDevice(root.getId());
        tv.close();
    }
}
