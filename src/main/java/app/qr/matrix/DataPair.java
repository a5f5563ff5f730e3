/*
 * Holds two byte arrays and keeps the references passed in.
 */
package app.qr.matrix;

public final class DataPair {
  public final byte[] first;
  public final byte[] second;

  public DataPair(byte[] first, byte[] second) {
    this.first = first;
    this.second = second;
  }
}
