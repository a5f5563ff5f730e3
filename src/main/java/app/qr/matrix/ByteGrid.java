/*
 * Stores a grid of bytes row by row, indexed bits[y][x], while the accessors take x first. setFlag
 * stores 1 or 0, and set truncates the int to a byte.
 */
package app.qr.matrix;

public final class ByteGrid {
  public final int width;
  public final int height;
  public final byte[][] bits;

  public ByteGrid(int width, int height) {
    bits = new byte[height][width];
    this.width = width;
    this.height = height;
  }

  public byte get(int x, int y) {
    return bits[y][x];
  }

  public void set(int x, int y, int value) {
    bits[y][x] = (byte)value;
  }

  public void setFlag(int x, int y, boolean flag) {
    bits[y][x] = flag ? (byte)1 : (byte)0;
  }

  @Override
  public String toString() {
    // Each cell prints two characters: 0 and 1 with a leading space, and any other value as two
    // spaces. Each row ends with a newline.
    StringBuilder result = new StringBuilder(2 * width * height + 2);
    for (int y = 0; y < height; ++y) {
      byte[] myBits = bits[y];
      for (int x = 0; x < width; ++x) {
        byte bit = myBits[x];
        switch (bit) {
          case 0:
            result.append(" 0");
            break;
          case 1:
            result.append(" 1");
            break;
          default:
            result.append("  ");
        }
      }
      result.append('\n');
    }
    return result.toString();
  }
}
