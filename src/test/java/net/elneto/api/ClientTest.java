/*
 * Tests Client and StreamClient against a JobServer started in-process before each test on two
 * free loopback ports, one in job mode and one in stream mode. Every callback pushes a value onto
 * events, and next waits up to five seconds for the following one, so each assertion checks the
 * answer to the request just sent. Job ids start at 1 in each test because each test builds a
 * fresh server. The last test accepts on a plain ServerSocket instead, to feed hand-split packets
 * to the client.
 */
package net.elneto.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.elneto.data.DataSerializer;
import net.elneto.data.message.JobMessage;
import net.elneto.stub.JobServer;

import org.junit.Before;
import org.junit.Test;

// Each job of the library against the stand-in job server, one request at a time.
public class ClientTest {

  /**
   * Holds Strings from most callbacks, but Booleans from onAuthentication.
   */
  private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
  private int jobPort;
  private int streamPort;
  private Client client;

  @Before
  public void connect() throws Exception {
    final JobServer server = new JobServer("admin", "secret");
    this.jobPort = server.listen(0, false);
    // Both listeners share one server and job table, so a stream opened on this port can describe
    // jobs started on the job port.
    this.streamPort = server.listen(0, true);
    this.client = new Client()
        .onConnect(name -> this.events.add("connected " + name))
        .onDisconnect(name -> this.events.add("disconnected " + name))
        .onAuthentication(this.events::add)
        .onMessage((name, message) -> this.events.add(name + " " + message.getCommand() + ": " + message.getText()));
    this.client.addClient("jobs", "127.0.0.1:" + this.jobPort);
    // Waiting for the connect event ensures no test sends before the connection is up.
    assertEquals("connected jobs", next());
  }

  private Object next() throws InterruptedException {
    // A timeout gives null, which makes the following assertEquals fail rather than hang.
    return this.events.poll(5, TimeUnit.SECONDS);
  }

  private void startBuild() throws InterruptedException {
    this.client.startJob("jobs", "build", new String[]{"--release"});
    // The reply text is the server's job line: id, type, arguments as Arrays.toString, then state.
    assertEquals("jobs START: 1 build [--release] running", next());
  }

  @Test
  public void connectionWhereNothingListensCallsOnDisconnect() throws Exception {
    final int closedPort;
    // The socket is bound and then closed right away, so the port is known and nothing listens on
    // it, and the connection attempt is refused.
    try(ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    this.client.addClient("nowhere", "127.0.0.1:" + closedPort);
    assertEquals("disconnected nowhere", next());
  }

  @Test
  public void authenticateTellsWhetherUserAndPasswordMatch() throws Exception {
    this.client.authenticate("jobs", "admin", "secret");
    // The server was built with "admin" and "secret", so the first attempt gives true and the
    // second false.
    assertEquals(true, next());
    this.client.authenticate("jobs", "admin", "wrong");
    assertEquals(false, next());
  }

  @Test
  public void startJobStartsItWithItsArguments() throws Exception {
    startBuild();
  }

  @Test
  public void listJobsListsAllOrThoseOfOneType() throws Exception {
    startBuild();
    this.client.startJob("jobs", "deploy", new String[]{});
    // The deploy job gets id 2; its reply is taken off the queue so that the next assertion sees
    // the LIST answer.
    next();
    this.client.listJobs("jobs");
    // Jobs are joined by newlines in id order, since the server keeps them in a sorted map.
    assertEquals("jobs LIST: 1 build [--release] running\n2 deploy [] running", next());
    this.client.listJobs("jobs", "deploy");
    assertEquals("jobs LIST: 2 deploy [] running", next());
  }

  @Test
  public void stopJobStopsItWithTheReason() throws Exception {
    startBuild();
    // "1" is the build's job id; the reason becomes its state, "stopped: done for today".
    this.client.stopJob("jobs", "1", "done for today");
    assertEquals("jobs STOP: 1 build [--release] stopped: done for today", next());
  }

  @Test
  public void statusJobAndSendOfAStatusMessageGetTheJobsStatus() throws Exception {
    startBuild();
    this.client.statusJob("jobs", "1");
    assertEquals("jobs STATUS: 1 build [--release] running", next());
    // A hand-made STATUS message whose text is the id must give the same answer as statusJob.
    this.client.send("jobs", new JobMessage("STATUS", "1"));
    assertEquals("jobs STATUS: 1 build [--release] running", next());
  }

  @Test
  public void streamJobSendsTheStreamCommand() throws Exception {
    startBuild();
    this.client.streamJob("jobs", "open", "1");
    assertEquals("jobs STREAM: open stream of 1 build [--release] running", next());
  }

  @Test
  public void disconnectEndsTheConnection() throws Exception {
    final ClientConnection connection = this.client.getClientConnection("jobs");
    assertTrue(connection.isConnected());
    assertEquals("Connected to 127.0.0.1:" + this.jobPort, connection.getConnectStatus());
    connection.disconnect();
    assertFalse(connection.isConnected());
    assertEquals("Not connected", connection.getConnectStatus());
  }

  @Test
  public void streamBringsBytesWhileOpen() throws Exception {
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    final StreamClient streamClient = new StreamClient()
        .onConnect(this.events::add)
        .onDisconnect(this.events::add)
        .onStream((name, bytes) -> lines.add(name + ": " + new String(bytes, StandardCharsets.UTF_8)));
    streamClient.addClient("streams", "127.0.0.1:" + this.streamPort);
    // The stream client's connect callback adds only the name, unlike the job client's.
    assertEquals("streams", next());
    startBuild();
    streamClient.openStream("streams", "1");
    assertEquals("streams: 1 build [--release] running\n", lines.poll(5, TimeUnit.SECONDS));
    // The server sends one line right away and then one every 300 ms, so two polls show the stream
    // repeats.
    assertEquals("streams: 1 build [--release] running\n", lines.poll(5, TimeUnit.SECONDS));
    streamClient.closeStream("streams", "1");
    // The 500 ms wait lets lines sent before the close arrive, so clearing and then one quiet
    // second, over three periods, show the stream has stopped.
    Thread.sleep(500);
    lines.clear();
    assertNull(lines.poll(1, TimeUnit.SECONDS));
  }

  @Test
  public void badAddressesAndNamesAreRefused() {
    // The test expects a blank address to give NullPointerException, a non-numeric port
    // IllegalArgumentException, an unknown name NullPointerException, and a second connect on a
    // live connection IllegalStateException.
    assertThrows(NullPointerException.class, () -> this.client.addClient("empty", " "));
    assertThrows(IllegalArgumentException.class, () -> this.client.addClient("port", "127.0.0.1:http"));
    assertThrows(NullPointerException.class, () -> this.client.getClientConnection("unknown"));
    assertThrows(IllegalStateException.class, () -> this.client.getClientConnection("jobs").connect("127.0.0.1"));
  }

  @Test
  public void everyWholePacketOfAReadArrivesOnce() throws Exception {
    final byte[] first = DataSerializer.packetize(new JobMessage("LIST", "first").toByteArray());
    final byte[] second = DataSerializer.packetize(new JobMessage("LIST", "second").toByteArray());
    final ByteArrayOutputStream both = new ByteArrayOutputStream();
    both.write(first);
    both.write(second);
    try(ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      this.client.addClient("plain", "127.0.0.1:" + plain.getLocalPort());
      try(Socket socket = plain.accept()) {
        assertEquals("connected plain", next());
        final OutputStream out = socket.getOutputStream();
        // Both packets go in one write, so the client may get them in a single read and must split
        // them.
        out.write(both.toByteArray());
        assertEquals("plain LIST: first", next());
        assertEquals("plain LIST: second", next());
        // The first packet is sent in three pieces, cut inside the length header and then inside
        // the payload, with pauses so they tend to arrive as separate reads; the client must wait
        // for the whole packet before delivering it.
        out.write(first, 0, 3);
        Thread.sleep(200);
        out.write(first, 3, 17);
        Thread.sleep(200);
        out.write(first, 20, first.length - 20);
        assertEquals("plain LIST: first", next());
        // No second copy may follow, so each packet is delivered exactly once.
        assertNull(this.events.poll(300, TimeUnit.MILLISECONDS));
      }
    }
  }

}
