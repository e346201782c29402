/*
 * Carries a command name and a byte payload; the payload is either UTF-8 text or another
 * serialized message, such as a JobParametersMessage. toByteArray gives the form that
 * DataSerializer.packetize frames.
 */
package net.elneto.data.message;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.elneto.data.DataSerializer;

public class JobMessage implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String command;
  private final byte[] payload;

  public JobMessage(final String command) {
    // An empty payload is what the test server reads as "no parameters", for example LIST with no
    // filter.
    this(command, new byte[0]);
  }

  public JobMessage(final String command, final byte[] payload) {
    this.command = Objects.requireNonNull(command);
    this.payload = Objects.requireNonNull(payload);
  }

  public JobMessage(final String command, final String text) {
    this(command, Objects.requireNonNull(text).getBytes(StandardCharsets.UTF_8));
  }

  public String getCommand() {
    return this.command;
  }

  public byte[] getPayload() {
    // Returns the stored array itself, so changes by the caller show in the message.
    return this.payload;
  }

  public String getText() {
    // Decodes the whole payload as UTF-8, even when it holds a serialized object.
    return new String(this.payload, StandardCharsets.UTF_8);
  }

  public byte[] toByteArray() {
    return DataSerializer.serialize(this);
  }

}
