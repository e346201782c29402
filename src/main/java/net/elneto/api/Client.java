/*
 * Keeps a set of named server connections and sends job-control commands to them by name.
 * addClient builds a ClientConnectionPair, which starts the asynchronous connection, wires its
 * state, message and authentication events to the callbacks held here, and is then stored under
 * the name. Each command method builds a JobMessage or an auth request, serializes it, frames it
 * with DataSerializer.packetize and writes it through the named ClientConnection. The callbacks
 * are shared by all pairs and should be registered before addClient, because the connection
 * handlers call them without checking for null.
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
import net.elneto.data.message.ServerAuthRequestMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Client {

  private final Logger LOG = LoggerFactory.getLogger(Client.class);

  /**
   * Keyed by client name; a second addClient with the same name replaces the stored pair.
   */
  private final Map<String, ClientConnectionPair> connections = new HashMap<>();

  // Callbacks
  private Consumer<String> onConnect;
  private Consumer<String> onDisconnect;
  private Consumer<Boolean> onAuthentication;
  private BiConsumer<String, JobMessage> onMessage;

  public Client() {
    this.onConnect = null;
  }

  public void addClient(final String clientName, final String clientAddress) {
    Objects.requireNonNull(clientName);
    Objects.requireNonNull(clientAddress);

    // The pair connects before it is stored, so an address that fails to parse throws from connect
    // and leaves the map unchanged.
    final ClientConnectionPair clientConnectionPair = new ClientConnectionPair(clientName, clientAddress);
    clientConnectionPair.connect();
    this.connections.put(clientName, clientConnectionPair);
  }

  /**
   * Returns the connection even before it reaches CONNECTED; sending earlier fails because its
   * event-loop context is only set once the connect succeeds.
   */
  public ClientConnection getClientConnection(final String clientName) {
    Objects.requireNonNull(clientName);
    if(this.connections.get(clientName) == null)
      throw new NullPointerException("Connection for client by name does not exist: " + clientName);

    return this.connections.get(clientName).getClientConnection();
  }


  /* --------------------------------
   * Job Control
   * ------------------------------*/
  public void listJobs(final String clientName) {
    getClientConnection(clientName).sendMessage(DataSerializer.packetize(new JobMessage("LIST").toByteArray()));
  }

  public void listJobs(final String clientName, final String jobType) {
    // The job type rides in a JobParametersMessage with an empty argument array, while the
    // one-argument overload sends LIST with no parameters at all.
    JobParametersMessage parameters = new JobParametersMessage(jobType, new String[]{});
    JobMessage message = new JobMessage("LIST", parameters.toByteArray());
    getClientConnection(clientName).sendMessage(DataSerializer.packetize(message.toByteArray()));
  }

  public void startJob(final String clientName, final String jobName, final String[] arguments) {
    JobParametersMessage parameters = new JobParametersMessage(jobName, arguments);
    JobMessage message = new JobMessage("START", parameters.toByteArray());
    getClientConnection(clientName).sendMessage(DataSerializer.packetize(message.toByteArray()));
  }

  public void stopJob(final String clientName, final String jobId, final String reason) {
    // STOP uses the three-argument JobParametersMessage form with the job id, the reason and null.
    JobParametersMessage parameters = new JobParametersMessage(jobId, reason, null);
    JobMessage message = new JobMessage("STOP", parameters.toByteArray());
    getClientConnection(clientName).sendMessage(DataSerializer.packetize(message.toByteArray()));
  }

  public void statusJob(final String clientName, final String jobId) {
    // STATUS passes the job id straight to JobMessage instead of wrapping it in
    // JobParametersMessage.
    getClientConnection(clientName).sendMessage(DataSerializer.packetize(new JobMessage("STATUS", jobId).toByteArray()));
  }

  public void streamJob(final String clientName, final String streamCommand, final String streamId) {
    // The stream id comes first and the command second, the same order StreamClient uses for its
    // open and close requests.
    JobParametersMessage parameters = new JobParametersMessage(streamId, streamCommand, null);
    JobMessage message = new JobMessage("STREAM", parameters.toByteArray());
    getClientConnection(clientName).sendMessage(DataSerializer.packetize(message.toByteArray()));
  }

  public void authenticate(final String clientName, final String username, final String password) {
    ServerAuthRequestMessage message = new ServerAuthRequestMessage(username, password);
    getClientConnection(clientName).sendMessage(DataSerializer.packetize(message.toByteArray()));
  }

  /**
   * Setters return this so they can be chained before addClient.
   */
  public Client onConnect(Consumer<String> function) {
    this.onConnect = function;
    return this;
  }

  public Client onDisconnect(Consumer<String> function) {
    this.onDisconnect = function;
    return this;
  }

  public Client onMessage(BiConsumer<String, JobMessage> function) {
    this.onMessage = function;
    return this;
  }

  public Client onAuthentication(Consumer<Boolean> function) {
    this.onAuthentication = function;
    return this;
  }

  public void send(final String clientName, final JobMessage message) {
    // Reads the map directly, so an unknown name raises a NullPointerException without the
    // descriptive message getClientConnection gives.
    this.connections.get(clientName).getClientConnection().sendMessage(DataSerializer.packetize(message.toByteArray()));
  }


  // Private Class to describe a client connection pair
  // This class serves to encapsulate the details of what
  // an actual connection pair is, which is the name and
  // an instance of the driver client socket running.
  private class ClientConnectionPair {

    private String host;
    private String pairName;

    private ClientConnection client;

    public ClientConnectionPair(final String pairName, final String host) {
      this.pairName = pairName;
      this.host = host;
      // Non-stream mode, so incoming packets are deserialized into messages rather than passed on
      // raw.
      this.client = new ClientConnection();
    }

    public void connect() {
      // WAITING is ignored here; both CLOSED and FAILED are reported as a disconnect carrying the
      // pair name.
      client.onConnect(state -> {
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
      }).messageReceived(msg -> {
        onMessage.accept(this.pairName, msg);
      }).authReceived(msg -> {
        // Only responses that say authentication is required reach the callback, with true on
        // success and false otherwise; a response with authentication not required is dropped.
        if(msg.isAuthRequired() && msg.isAuthSuccessful())
          onAuthentication.accept(true);
        else if(msg.isAuthRequired())
          onAuthentication.accept(false);
      }).connect(host);
    }

    public ClientConnection getClientConnection() {
      return this.client;
    }

  }

}
