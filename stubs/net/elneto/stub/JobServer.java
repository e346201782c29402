/*
 * A stand-in for the real job server, which runs jobs for other machines and is not rebuilt here.
 * It speaks the library's wire on loopback and answers from its own table of the jobs it was
 * asked to start; it runs nothing. Settings: job port, stream port, then an optional user name
 * and password (sign-in is required only when a user name is set).
 */
package net.elneto.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.elneto.data.DataSerializer;
import net.elneto.data.message.JobMessage;
import net.elneto.data.message.JobParametersMessage;
import net.elneto.data.message.ServerAuthRequestMessage;
import net.elneto.data.message.ServerAuthResponseMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobServer {

  private final Logger LOG = LoggerFactory.getLogger(JobServer.class);

  private final Map<Integer, Job> jobs = new ConcurrentSkipListMap<>();
  private final AtomicInteger lastId = new AtomicInteger();
  private final ScheduledExecutorService streams = Executors.newSingleThreadScheduledExecutor();
  private final String username;
  private final String password;

  public JobServer(final String username, final String password) {
    this.username = username;
    this.password = password;
  }

  public static void main(final String[] args) throws IOException {
    final JobServer server = new JobServer(args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
    server.listen(Integer.parseInt(args[0]), false);
    server.listen(Integer.parseInt(args[1]), true);
  }

  // Port 0 takes a free one; returns the port listened on.
  public int listen(final int port, final boolean streamMode) throws IOException {
    final ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try {
        while(true) {
          final Socket socket = serverSocket.accept();
          new Thread(() -> serve(socket, streamMode)).start();
        }
      } catch(IOException ex) {
        LOG.info("Stopped listening: {}", ex.toString());
      }
    }).start();
    LOG.info("Listening on port {}, stream mode {}", serverSocket.getLocalPort(), streamMode);
    return serverSocket.getLocalPort();
  }

  private void serve(final Socket socket, final boolean streamMode) {
    final Map<String, ScheduledFuture<?>> openStreams = new HashMap<>();
    try(Socket closing = socket) {
      final DataInputStream in = new DataInputStream(socket.getInputStream());
      final OutputStream out = socket.getOutputStream();
      while(true) {
        final byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        final Object message = DataSerializer.deserialize(payload);
        if(streamMode)
          stream((JobMessage) message, out, openStreams);
        else
          write(out, answer(message));
      }
    } catch(IOException | UncheckedIOException ex) {
      LOG.info("Connection ended: {}", ex.toString());
    } finally {
      openStreams.values().forEach(stream -> stream.cancel(false));
    }
  }

  private byte[] answer(final Object message) {
    if(message instanceof ServerAuthRequestMessage) {
      final ServerAuthRequestMessage request = (ServerAuthRequestMessage) message;
      final boolean required = this.username != null;
      return new ServerAuthResponseMessage(required, required && this.username.equals(request.getUsername())
          && this.password.equals(request.getPassword())).toByteArray();
    }
    final JobMessage request = (JobMessage) message;
    final String command = request.getCommand();
    if(command.equals("STATUS"))
      return new JobMessage(command, describe(request.getText())).toByteArray();
    final JobParametersMessage parameters = request.getPayload().length == 0 ? null
        : (JobParametersMessage) DataSerializer.deserialize(request.getPayload());
    final String text;
    switch(command) {
      case "LIST":
        text = this.jobs.values().stream().filter(job -> parameters == null || job.name.equals(parameters.getName()))
            .map(Job::toString).collect(Collectors.joining("\n"));
        break;
      case "START":
        final Job job = new Job(this.lastId.incrementAndGet(), parameters.getName(), parameters.getArguments());
        this.jobs.put(job.id, job);
        text = job.toString();
        break;
      case "STOP":
        final Job stopped = find(parameters.getName());
        if(stopped != null)
          stopped.state = "stopped: " + parameters.getCommand();
        text = describe(parameters.getName());
        break;
      case "STREAM":
        text = parameters.getCommand() + " stream of " + describe(parameters.getName());
        break;
      default:
        text = "unknown command: " + command;
    }
    return new JobMessage(command, text).toByteArray();
  }

  // Every few hundred milliseconds, one packet of raw bytes: a line read off the job.
  private void stream(final JobMessage message, final OutputStream out, final Map<String, ScheduledFuture<?>> openStreams) {
    final JobParametersMessage parameters = (JobParametersMessage) DataSerializer.deserialize(message.getPayload());
    final String id = parameters.getName();
    final ScheduledFuture<?> running = openStreams.remove(id);
    if(running != null)
      running.cancel(false);
    if("open".equals(parameters.getCommand()))
      openStreams.put(id, this.streams.scheduleAtFixedRate(
          () -> write(out, (describe(id) + "\n").getBytes(StandardCharsets.UTF_8)), 0, 300, TimeUnit.MILLISECONDS));
  }

  private static void write(final OutputStream out, final byte[] payload) {
    synchronized(out) {
      try {
        out.write(DataSerializer.packetize(payload));
      } catch(IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
  }

  private Job find(final String id) {
    try {
      return this.jobs.get(Integer.valueOf(id));
    } catch(NumberFormatException ex) {
      return null;
    }
  }

  private String describe(final String id) {
    final Job job = find(id);
    return job == null ? "unknown job: " + id : job.toString();
  }

  private static class Job {

    private final int id;
    private final String name;
    private final String[] arguments;
    private volatile String state = "running";

    Job(final int id, final String name, final String[] arguments) {
      this.id = id;
      this.name = name;
      this.arguments = arguments;
    }

    @Override
    public String toString() {
      return this.id + " " + this.name + " " + Arrays.toString(this.arguments) + " " + this.state;
    }

  }

}
