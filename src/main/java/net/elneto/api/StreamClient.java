/*
 * Keeps named connections in stream mode and forwards each raw payload they receive to one
 * onStream callback together with the connection's name. addClient builds a
 * StreamClientConnectionPair, which connects on the stream port by default and maps CONNECTED to
 * onConnect and CLOSED or FAILED to onDisconnect. openStream and closeStream send STREAM job
 * messages carrying the stream id and the word open or close. As in Client, the callbacks are
 * called without null checks and should be set before addClient.
 */
package net.elneto.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.elneto.data.DataSerializer;
import net.elneto.data.message.JobMessage;
import net.elneto.data.message.JobParametersMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamClient {

  private final Logger LOG = LoggerFactory.getLogger(StreamClient.class);

  /**
   * Keyed by client name; re-adding a name replaces the stored pair.
   */
  private Map<String, StreamClientConnectionPair> connections = new HashMap<>();

  // Callbacks
  private Consumer<String> onConnect;
  private Consumer<String> onDisconnect;
  private BiConsumer<String, byte[]> onStream;

  public StreamClient() {
    this.onConnect = null;
  }

  public void addClient(final String clientName, final String clientAddress) {
    Objects.requireNonNull(clientName);
    Objects.requireNonNull(clientAddress);

    // connect runs before the put, so an address that fails to parse leaves no entry behind.
    final StreamClientConnectionPair clientConnectionPair = new StreamClientConnectionPair(clientName, clientAddress);
    clientConnectionPair.connect();
    this.connections.put(clientName, clientConnectionPair);
  }

  public ClientConnection getClientConnection(final String clientName) {
    Objects.requireNonNull(clientName);
    if(this.connections.get(clientName) == null)
      throw new NullPointerException("Connection for client by name does not exist: " + clientName);

    return this.connections.get(clientName).getClientConnection();
  }

  /* --------------------------------
   * Stream Control
   * ------------------------------*/
  public void openStream(final String clientName, final String streamId) {
    // The request is framed and sent over the same stream connection that later delivers the
    // payloads.
    JobParametersMessage parameters = new JobParametersMessage(streamId, "open", new String[]{});
    JobMessage message = new JobMessage("STREAM", parameters.toByteArray());
    getClientConnection(clientName).sendMessage(DataSerializer.packetize(message.toByteArray()));
  }

  public void closeStream(final String clientName, final String streamId) {
    JobParametersMessage parameters = new JobParametersMessage(streamId, "close", new String[]{});
    JobMessage message = new JobMessage("STREAM", parameters.toByteArray());
    getClientConnection(clientName).sendMessage(DataSerializer.packetize(message.toByteArray()));
  }


  public StreamClient onConnect(Consumer<String> function) {
    this.onConnect = function;
    return this;
  }

  public StreamClient onDisconnect(Consumer<String> function) {
    this.onDisconnect = function;
    return this;
  }

  public StreamClient onStream(BiConsumer<String, byte[]> function) {
    this.onStream = function;
    return this;
  }


  // Private Class to describe a client connection pair
  // This class serves to encapsulate the details of what
  // an actual connection pair is, which is the name and
  // an instance of the driver client socket running.

  private class StreamClientConnectionPair {

    private String host;
    private String pairName;

    private ClientConnection client;

    public StreamClientConnectionPair(final String pairName, final String host) {
      this.pairName = pairName;
      this.host = host;
      // Stream mode: default port 10002 and payloads handed on as raw bytes.
      this.client = new ClientConnection(true);
    }

    public String getHost() {
      return this.host;
    }

    public void connect() {
      client.onConnect(state -> {
        // WAITING is ignored; CLOSED and FAILED both become a disconnect for this pair name.
        if(state == ClientConnectionState.CONNECTED) {
          onConnect.accept(this.pairName);
          LOG.info("New connection state: {}", state);
        }

        if(state == ClientConnectionState.CLOSED) {
          onDisconnect.accept(this.pairName);
          LOG.info("Connection closed: {}", state);
        }
        if(state == ClientConnectionState.FAILED) {
          onDisconnect.accept(this.pairName);
          LOG.info("Connection failed: {}", this.host);
        }
      }).streamReceived(msg -> {
        onStream.accept(this.pairName, msg);
      }).messageReceived(msg -> {
        LOG.info("Unexpected message received: {}", msg);
      }).authReceived(msg -> {
        LOG.info("Authentication received: {}", msg);
      }).connect(host);
    }

    public ClientConnection getClientConnection() {
      return this.client;
    }

  }

}
