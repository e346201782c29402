/*
 * Converts messages to bytes with Java object serialization and back, and frames those bytes for
 * the wire. serialize and deserialize handle the object form, packetize adds the length header and
 * getPacketSize reads it, so a reader can learn how many payload bytes to wait for before
 * deserializing them.
 */
package net.elneto.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Objects;

// A packet is a 4-byte big-endian payload length, then the payload:
// a message's serialized form.
public final class DataSerializer {

  private DataSerializer() {
  }

  public static byte[] serialize(final Serializable object) {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try(ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    } catch(IOException ex) {
      // Wrapped unchecked so that each message's toByteArray needs no throws clause.
      throw new UncheckedIOException(ex);
    }
    return bytes.toByteArray();
  }

  public static Object deserialize(final byte[] data) {
    Objects.requireNonNull(data);
    try(ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
      return in.readObject();
    } catch(IOException | ClassNotFoundException ex) {
      // Corrupt bytes or an unknown class end up as IllegalArgumentException, with the input size
      // in the text.
      throw new IllegalArgumentException("Unable to read message of size " + data.length, ex);
    }
  }

  public static byte[] packetize(final byte[] payload) {
    Objects.requireNonNull(payload);
    // A 10-byte payload gives a 14-byte array starting 0, 0, 0, 10.
    return ByteBuffer.allocate(4 + payload.length).putInt(payload.length).put(payload).array();
  }

  public static int getPacketSize(final byte[] packet) {
    Objects.requireNonNull(packet);
    // Reads only the first four bytes, so the result excludes the header; an array shorter than
    // four bytes makes wrap throw IndexOutOfBoundsException.
    return ByteBuffer.wrap(packet, 0, 4).getInt();
  }

}
