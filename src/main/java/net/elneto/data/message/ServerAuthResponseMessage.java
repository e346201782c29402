/*
 * The server's answer to a sign-in request. In the test server, authRequired is false when no user
 * name is configured, and authSuccessful can be true only when authRequired is.
 */
package net.elneto.data.message;

import java.io.Serializable;

import net.elneto.data.DataSerializer;

public class ServerAuthResponseMessage implements Serializable {

  private static final long serialVersionUID = 1L;

  private final boolean authRequired;
  private final boolean authSuccessful;

  public ServerAuthResponseMessage(final boolean authRequired, final boolean authSuccessful) {
    this.authRequired = authRequired;
    this.authSuccessful = authSuccessful;
  }

  public boolean isAuthRequired() {
    return this.authRequired;
  }

  public boolean isAuthSuccessful() {
    return this.authSuccessful;
  }

  public byte[] toByteArray() {
    return DataSerializer.serialize(this);
  }

}
