/*
 * Converts shorts, ints and longs to and from byte arrays in big-endian or little-endian order, as
 * chosen by the littleEndian flag. Each conversion comes in two forms: a short form that works at
 * offset 0 or allocates a fresh array, and an offset form that does the work. The offset form
 * first checks that the whole value fits inside the array, and throws
 * ArrayIndexOutOfBoundsException if it does not. arrToLong is built from two arrToInt calls. The
 * flag is public and mutable, so changing it affects every later call on the same instance.
 */
package com.zalmefen.lib.lang;

/**
 *
 * This supports the conversion methods between java datatypes and (byte[])
 * Note that: Since this class is used for binary I/O handling, we might be faced with two different
 *    platforms: machines connected using little endian or big endian byte ordering.
 *
 */
public class ConvertTools {

  /**
   * The field initializer runs before this constructor body, so the constructor argument always
   * decides the byte order.
   */
  public ConvertTools(boolean littleEndian) {
    this.littleEndian = littleEndian;
  }

  /**
   * If true, little endian will be used for various conversions (e.g. long -> byte[],
   * byte[] -> short, etc). Default is "false"
   */
  public boolean littleEndian = false;

  public final short arrToShort(byte[] arr) {
    return this.arrToShort(arr, 0);
  }

  public final short arrToShort(byte[] arr, int offset) {
    // Rejects a negative offset and any range past the end. For example, offset 3 in a 4-byte
    // array needs 3 + 2 = 5 bytes and throws.
    if (arr.length >= offset + 2 && offset >= 0) {
      int b1, b2;
      if (littleEndian) {
        // Masking undoes byte sign extension: byte 0x80 widens to 0xFFFFFF80 and is masked to
        // 0x80. In little-endian order the bytes {0x34, 0x12} give 0x1234.
        b2 = (arr[offset] << 0) & 0x000000ff;
        b1 = (arr[offset + 1] << 8) & 0x0000ff00;
      } else {
        b1 = (arr[offset] << 8) & 0x0000ff00;
        b2 = (arr[offset + 1] << 0) & 0x000000ff;
      }
      // The cast keeps only the low 16 bits. For example, bytes 0xFF, 0xFF become 0xFFFF, which is
      // -1.
      return (short) (b1 | b2);
    } else {
      throw new ArrayIndexOutOfBoundsException();
    }
  }

  public final int arrToInt(byte[] arr) {
    return arrToInt(arr, 0);
  }

  public final int arrToInt(byte[] arr, int offset) {
    if (arr.length >= offset + 4 && offset >= 0) {
      int b1, b2, b3, b4;
      if (littleEndian) {
        b4 = (arr[offset] << 0) & 0x000000ff;
        b3 = (arr[offset + 1] << 8) & 0x0000ff00;
        b2 = (arr[offset + 2] << 16) & 0x00ff0000;
        b1 = (arr[offset + 3] << 24) & 0xff000000;
      } else {
        b1 = (arr[offset] << 24) & 0xff000000;
        b2 = (arr[offset + 1] << 16) & 0x00ff0000;
        b3 = (arr[offset + 2] << 8) & 0x0000ff00;
        b4 = (arr[offset + 3] << 0) & 0x000000ff;
      }
      return (b1 | b2 | b3 | b4);
    } else {
      throw new ArrayIndexOutOfBoundsException();
    }
  }

  public final long arrToLong(byte[] arr) {
    return arrToLong(arr, 0);
  }

  public final long arrToLong(byte[] arr, int offset) {
    if (arr.length >= offset + 8 && offset >= 0) {
      byte[] arr1 = new byte[] {
          arr[offset], arr[offset + 1], arr[offset + 2], arr[offset + 3]
      };
      byte[] arr2 = new byte[] {
          arr[offset + 4], arr[offset + 5], arr[offset + 6], arr[offset + 7]
      };
      long l1, l2;
      // In little-endian order the first four bytes form the low half, and arrToInt also reads
      // each half little-endian, so all eight bytes end up in consistently reversed order.
      if (littleEndian) {
        // Widening an int to long sign-extends it, so the low half must be masked. Otherwise an
        // int of -1 would set all 64 bits. The high half needs no mask because the shift by 32
        // drops the extended bits.
        l2 = (long) arrToInt(arr1) & 0xffffffffL; // make sure unsigned int loaded to long
        l1 = (long) arrToInt(arr2) << 32;
      } else {
        l1 = (long) arrToInt(arr1) << 32;
        l2 = (long) arrToInt(arr2) & 0xffffffffL;
      }
      return l1 | l2;
    } else {
      throw new ArrayIndexOutOfBoundsException();
    }
  }

  public final byte[] longToArr(long x) {
    byte[] arr = new byte[8];
    longToArr(x, arr, 0);
    return arr;
  }

  public final void longToArr(long x, byte[] arr, int offset) {
    if (arr.length >= offset + 8 && offset >= 0) {
      if (littleEndian) {
        // The unsigned shift plus mask isolates one byte at a time. For example,
        // 0x0102030405060708L written little-endian gives 08 07 06 05 04 03 02 01.
        arr[offset] = (byte) ( (x >>> 0) & 0xff);
        arr[offset + 1] = (byte) ( (x >>> 8) & 0xff);
        arr[offset + 2] = (byte) ( (x >>> 16) & 0xff);
        arr[offset + 3] = (byte) ( (x >>> 24) & 0xff);
        arr[offset + 4] = (byte) ( (x >>> 32) & 0xff);
        arr[offset + 5] = (byte) ( (x >>> 40) & 0xff);
        arr[offset + 6] = (byte) ( (x >>> 48) & 0xff);
        arr[offset + 7] = (byte) ( (x >>> 56) & 0xff);
      } else {
        arr[offset] = (byte) ( (x >>> 56) & 0xff);
        arr[offset + 1] = (byte) ( (x >>> 48) & 0xff);
        arr[offset + 2] = (byte) ( (x >>> 40) & 0xff);
        arr[offset + 3] = (byte) ( (x >>> 32) & 0xff);
        arr[offset + 4] = (byte) ( (x >>> 24) & 0xff);
        arr[offset + 5] = (byte) ( (x >>> 16) & 0xff);
        arr[offset + 6] = (byte) ( (x >>> 8) & 0xff);
        arr[offset + 7] = (byte) ( (x >>> 0) & 0xff);
      }
    } else {
      throw new ArrayIndexOutOfBoundsException();
    }
  }

  public final byte[] intToArr(int i) {
    byte[] bytes = new byte[4];
    intToArr(i, bytes, 0);
    return bytes;
  }

  public final void intToArr(int i, byte[] arr, int offset) {
    if (arr.length >= offset + 4 && offset >= 0) {
      if (littleEndian) {
        arr[offset + 3] = (byte) (0xFF & (i >> 24));
        arr[offset + 2] = (byte) (0xFF & (i >> 16));
        arr[offset + 1] = (byte) (0xFF & (i >> 8));
        arr[offset] = (byte) (0xFF & i);
      } else {
        arr[offset] = (byte) (0xFF & (i >> 24));
        arr[offset + 1] = (byte) (0xFF & (i >> 16));
        arr[offset + 2] = (byte) (0xFF & (i >> 8));
        arr[offset + 3] = (byte) (0xFF & i);
      }
    } else {
      throw new ArrayIndexOutOfBoundsException();
    }
  }

  public final byte[] shortToArr(short s) {
    byte[] bytes = new byte[2];
    shortToArr(s, bytes, 0);
    return bytes;
  }

  public final void shortToArr(short s, byte[] arr, int offset) {
    if (arr.length >= offset + 2 && offset >= 0) {
      if (littleEndian) {
        arr[offset + 1] = (byte) (0xFF & (s >> 8));
        arr[offset] = (byte) (0xFF & s);
      } else {
        arr[offset] = (byte) (0xFF & (s >> 8));
        arr[offset + 1] = (byte) (0xFF & s);
      }
    } else {
      throw new ArrayIndexOutOfBoundsException();
    }
  }

  public final byte[] byteToArr(byte b) {
    return new byte[] {
        b
    };
  }

  public final void byteToArr(byte b, byte[] arr, int offset) {
    // Unlike the other setters, this does no range check of its own, so a bad offset fails only
    // through the array access.
    arr[offset] = b;
  }

}
