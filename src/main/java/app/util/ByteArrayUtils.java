/*
 * Joins byte arrays into one new array in argument order, sizing it first; with no arguments the
 * result is empty.
 */
package app.util;

public class ByteArrayUtils {

    public static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }
}
