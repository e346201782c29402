/*
 * Lifecycle states a ClientConnection reports through its onConnect callback.
 */
package net.elneto.api;

public enum ClientConnectionState {
  WAITING,
  CONNECTED,
  CLOSED,
  FAILED;
}
