/*
 * Drives one vert.x TCP connection to a server and turns its byte stream into framed packets.
 * connect parses the address, creates its own Vertx instance and NetClient, and reports WAITING,
 * then CONNECTED, CLOSED or FAILED through the onConnect callback. Incoming bytes collect in
 * readBuffer and are split by a four-byte length prefix; each complete payload goes to onStream in
 * stream mode, or is deserialized and routed to onMessage or onAuthentication. Callbacks must be
 * registered before connect, and sendMessage only works after CONNECTED, when the socket and
 * event-loop context are set.
 */
package net.elneto.api;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

import net.elneto.data.DataSerializer;
import net.elneto.data.message.JobMessage;
import net.elneto.data.message.ServerAuthResponseMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.AsyncResultHandler;
import org.vertx.java.core.Context;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.VertxFactory;
import org.vertx.java.core.VoidHandler;
import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.net.NetClient;
import org.vertx.java.core.net.NetSocket;

public class ClientConnection {

  private NetClient client;
  /**
   * Event-loop context captured when the connect succeeds; sendMessage posts its writes to it.
   */
  private Context context;
  private NetSocket clientSocket;
  private String clientAddress;
  private String connectStatus;

  private boolean connected;
  private boolean streamMode;



  /**
   * Bytes received but not yet delivered; once a header is consumed it holds only payload bytes.
   */
  private Buffer readBuffer;
  /**
   * Payload length of the packet being assembled; zero means the next four bytes are a header.
   */
  private long expectedBufferSize;

  // Callback
  private Consumer<ClientConnectionState> onConnect;
  private Consumer<JobMessage> onMessage;
  private Consumer<ServerAuthResponseMessage> onAuthentication;
  private Consumer<byte[]> onStream;

  private final Logger LOG = LoggerFactory.getLogger(ClientConnection.class);

  public ClientConnection() {
    this.connected = false;
    this.connectStatus = "Not connected";
    this.client = null;
    this.clientSocket = null;
    this.readBuffer = new Buffer();
    this.expectedBufferSize = 0;
    this.streamMode = false;
  }

  /**
   * Stream mode changes the default port and delivers payloads as raw bytes instead of
   * deserializing them.
   */
  public ClientConnection(final boolean streamMode) {
    this();
    this.streamMode = streamMode;
  }

  public ClientConnection onConnect(Consumer<ClientConnectionState> onConnect) {
    this.onConnect = onConnect;
    return this;
  }

  public ClientConnection messageReceived(Consumer<JobMessage> onMessage) {
    this.onMessage = onMessage;
    return this;
  }

  public ClientConnection streamReceived(Consumer<byte[]> onStream) {
    this.onStream = onStream;
    return this;
  }

  public ClientConnection authReceived(Consumer<ServerAuthResponseMessage> onAuthentication) {
    this.onAuthentication = onAuthentication;
    return this;
  }


  public void connect(final String endpointSent) {
    Objects.requireNonNull(endpointSent);

    final String endpoint = endpointSent.trim();
    if(endpoint.length() == 0)
      throw new NullPointerException("Endpoint address must not be null.");

    // A non-null client means a connection is open or pending; resetState clears it after close or
    // failure, which allows a new connect.
    if(this.client != null)
      throw new IllegalStateException("Connection already established to endpoint at " + clientAddress);


    // For example "host" keeps the default port 10001 (10002 in stream mode) and "host:9000" uses
    // 9000; a non-numeric port becomes an IllegalArgumentException, and anything after a second
    // colon is ignored.
    String[] endpoints = endpoint.split(":");
    int endpointPort = (streamMode) ? 10002 : 10001;
    String endpointIp = null;
    try {
      if(endpoints.length == 1) {
        endpointIp = endpoints[0];
      } else {
        endpointIp = endpoints[0];
        endpointPort = Integer.parseInt(endpoints[1]);
      }
    } catch(Exception ex) {
      throw new IllegalArgumentException("Unable to connect to address: " + endpointSent, ex);
    }

    // Each connect creates its own Vertx instance, which the close and failure handlers stop.
    final Vertx vertx = VertxFactory.newVertx();
    this.client = vertx.createNetClient();
    this.connectStatus = "Connecting to " + endpointSent + ":" + endpointPort;
    this.clientAddress = endpointIp;
    // Reported synchronously, before the asynchronous connect result arrives.
    onConnect.accept(ClientConnectionState.WAITING);
    this.client.connect(endpointPort, endpointIp, new AsyncResultHandler<NetSocket>() {
      @Override
      public void handle(AsyncResult<NetSocket> netSocketAsyncResult) {
        if(netSocketAsyncResult.succeeded()) {
          connectStatus = "Connected to " + endpointSent;
          connected = true;
          clientSocket = netSocketAsyncResult.result();
          context = vertx.currentContext();
          onConnect.accept(ClientConnectionState.CONNECTED);

          clientSocket.closeHandler(new VoidHandler() {
            public void handle() {
              // State is reset before CLOSED is reported, so client is already null if the
              // callback calls connect again.
              resetState();
              vertx.stop();
              onConnect.accept(ClientConnectionState.CLOSED);
            }
          });
          clientSocket.dataHandler(buffer -> readData(buffer));
        } else if(netSocketAsyncResult.failed()) {
          // The callback runs before resetState, so getConnectStatus still returns the Connecting
          // text inside it.
          onConnect.accept(ClientConnectionState.FAILED);
          resetState();
          vertx.stop();
        }
      }
    });
  }

  private void readData(final Buffer buffer) {
    byte[] data = null;
    readBuffer.appendBuffer(buffer);
    // Waiting for a header: fewer than four bytes are kept until more arrive.
    if(expectedBufferSize == 0) {
      if(readBuffer.length() < 4)
        return;
      data = readBuffer.getBytes();
      int payloadSize = DataSerializer.getPacketSize(data);

      LOG.debug("READ: payloadSize={} appendedBufferSize={}", payloadSize, buffer.length());
      // Example: 14 bytes arrive and DataSerializer.getPacketSize gives 6; the four header bytes
      // are dropped, leaving 10 payload bytes with expectedBufferSize 6.
      byte[] newData = new byte[data.length-4];
      System.arraycopy(data, 4, newData, 0, data.length-4);
      expectedBufferSize = payloadSize;
      readBuffer = new Buffer(newData);
    }

    data = readBuffer.getBytes();
    // Continuing the example, 10 >= 6, so the first 6 bytes are delivered and the 4 left over are
    // kept as the start of the next packet; with fewer bytes than expected the method returns and
    // waits.
    if(data.length >= expectedBufferSize) {
      int newBufferLength = (int) (data.length - expectedBufferSize);
      byte[] newBuffer = null;
      readBuffer = new Buffer();
      if(newBufferLength > 0) {
        newBuffer = new byte[newBufferLength];
        System.arraycopy(data, (int) expectedBufferSize, newBuffer, 0, newBufferLength);
        readBuffer.setBytes(0, newBuffer);
      }
      LOG.debug("READ: received full packet: length={}", expectedBufferSize);
      data = Arrays.copyOf(data, (int) expectedBufferSize);
      expectedBufferSize = 0;
      if(streamMode) {
        onStream.accept(data);
      } else {
        // A deserialized object of any other type is dropped without a callback.
        Object dataObject = DataSerializer.deserialize(data);
        if(dataObject instanceof JobMessage) {
          onMessage.accept((JobMessage) dataObject);
        } else if(dataObject instanceof ServerAuthResponseMessage) {
          onAuthentication.accept((ServerAuthResponseMessage) dataObject);
        }
      }
      // the next packet in what has arrived
      if(newBufferLength > 0)
        readData(new Buffer());
    }
  }

  /**
   * Leaves readBuffer and expectedBufferSize as they are.
   */
  private void resetState() {
    client = null;
    connectStatus = "Not connected";
    connected = false;
    clientSocket = null;
  }

  public void disconnect() {
    // Does nothing if never connected or already reset.
    if(null == client)
      return;

    client.close();
    resetState();
  }

  public void sendMessage(byte[] data) {
    Objects.requireNonNull(data);
    // Written on the socket's event loop: vert.x does not flush a write from another thread while it reads.
    final NetSocket socket = clientSocket;
    context.runOnContext(v -> socket.write(new Buffer(data)));
    LOG.debug("sendMessage: Writing: size={}", data.length);
  }

  public String getConnectStatus() {
    return this.connectStatus;
  }

  public boolean isConnected() {
    return this.connected;
  }

}
