/*
 * Drives a job server from the command line through one Client, registered as "jobs", and one
 * StreamClient, registered as "streams". Their callbacks turn events into text lines on the shared
 * replies queue, and main sends one request at a time, calling awaitReply before the next so that
 * each printed line answers the request just sent. The started build's job id is taken from its
 * reply and reused for the status, stream and stop requests.
 */
package net.elneto.example;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.elneto.api.Client;
import net.elneto.api.StreamClient;

// A caller's part, against a job server at the address given (host, default ports),
// signing in with the user name and password given after it.
public class Example {

  /**
   * All callbacks except onStream put their text here, so main reads answers in the order they
   * arrive instead of printing them from the clients' callbacks.
   */
  private static final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

  public static void main(final String[] args) throws InterruptedException {
    final Client client = new Client()
        .onConnect(name -> replies.add("connected: " + name))
        .onDisconnect(name -> replies.add("disconnected: " + name))
        .onAuthentication(success -> replies.add("authenticated: " + success))
        .onMessage((name, message) -> replies.add(name + " " + message.getCommand() + ": " + message.getText()));
    final StreamClient streamClient = new StreamClient()
        .onConnect(name -> replies.add("connected: " + name))
        .onDisconnect(name -> replies.add("disconnected: " + name))
        .onStream((name, bytes) -> System.out.print(name + " bytes: " + new String(bytes, StandardCharsets.UTF_8)));

    client.addClient("jobs", args[0]);
    awaitReply();
    client.authenticate("jobs", args[1], args[2]);
    awaitReply();
    client.startJob("jobs", "build", new String[]{"--release"});
    // With a reply such as "jobs START: 1 build [--release] running", splitting on spaces gives
    // "jobs", "START:", "1", so index 2 is the job id.
    final String buildId = awaitReply().split(" ")[2];
    client.startJob("jobs", "deploy", new String[]{"staging"});
    awaitReply();
    client.listJobs("jobs");
    awaitReply();
    client.listJobs("jobs", "deploy");
    awaitReply();
    client.statusJob("jobs", buildId);
    awaitReply();
    client.streamJob("jobs", "open", buildId);
    awaitReply();

    streamClient.addClient("streams", args[0]);
    awaitReply();
    streamClient.openStream("streams", buildId);
    // Stream bytes are printed directly by onStream rather than queued, so nothing is awaited
    // here; the stream is left open for a second to let some output arrive.
    Thread.sleep(1000);
    streamClient.closeStream("streams", buildId);
    client.stopJob("jobs", buildId, "done for today");
    awaitReply();

    client.getClientConnection("jobs").disconnect();
    streamClient.getClientConnection("streams").disconnect();
    System.out.println("connected after disconnect: " + client.getClientConnection("jobs").isConnected());
  }

  private static String awaitReply() throws InterruptedException {
    // poll gives null if nothing arrives within five seconds, and that null is printed and
    // returned like a reply.
    final String reply = replies.poll(5, TimeUnit.SECONDS);
    System.out.println(reply);
    return reply;
  }

}
