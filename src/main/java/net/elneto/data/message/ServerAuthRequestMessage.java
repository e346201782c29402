/*
 * Holds the user name and password a client sends to sign in; a null for either throws at
 * construction, and toByteArray gives the bytes to frame and send.
 */
package net.elneto.data.message;

import java.io.Serializable;
import java.util.Objects;

import net.elneto.data.DataSerializer;

public class ServerAuthRequestMessage implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String username;
  private final String password;

  public ServerAuthRequestMessage(final String username, final String password) {
    this.username = Objects.requireNonNull(username);
    this.password = Objects.requireNonNull(password);
  }

  public String getUsername() {
    return this.username;
  }

  public String getPassword() {
    return this.password;
  }

  public byte[] toByteArray() {
    return DataSerializer.serialize(this);
  }

}
