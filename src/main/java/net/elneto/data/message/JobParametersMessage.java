/*
 * Names a job and its extra data, and is serialized into a JobMessage payload. Only name must be
 * non-null; the two-argument constructor leaves command null.
 */
package net.elneto.data.message;

import java.io.Serializable;
import java.util.Objects;

import net.elneto.data.DataSerializer;

// The command is a stop reason or a stream command.
public class JobParametersMessage implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * For START and LIST the test server reads this as a job type such as "build". For STOP and
   * STREAM it reads it as a job id such as "1".
   */
  private final String name;
  private final String command;
  private final String[] arguments;

  public JobParametersMessage(final String name, final String[] arguments) {
    this(name, null, arguments);
  }

  public JobParametersMessage(final String name, final String command, final String[] arguments) {
    this.name = Objects.requireNonNull(name);
    this.command = command;
    this.arguments = arguments;
  }

  public String getName() {
    return this.name;
  }

  public String getCommand() {
    return this.command;
  }

  public String[] getArguments() {
    // Returns the stored array itself, which may be null.
    return this.arguments;
  }

  public byte[] toByteArray() {
    return DataSerializer.serialize(this);
  }

}
