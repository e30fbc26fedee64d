/*
 * Starts the native runtime and fills a 2x3 int array with 10*row+col and a three-element double
 * array. It reads every element back into one text along with an NCTString, frees both arrays, and
 * only then prints.
 */
import com.sun.nc.NCTString;
import com.sun.nc.NcDoubleArray;
import com.sun.nc.NcIntArray;
import com.sun.nc.NcRuntime;

/** Fills native arrays, reads them back and prints what it read. */
public class NcExample {
  public static void main(String[] args) throws Exception {
    NcRuntime.instance();

    // Element (1,2), for example, holds 10*1+2 = 12.
    NcIntArray ints = new NcIntArray(2, 3);
    for (int row = 0; row < 2; row++)
      for (int col = 0; col < 3; col++)
        ints.setValueAt(10 * row + col, row, col);
    double[] values = {0.5, 1.25, 2.75};
    NcDoubleArray doubles = new NcDoubleArray(values.length);
    for (int i = 0; i < values.length; i++)
      doubles.setValueAt(values[i], i);

    StringBuilder read = new StringBuilder("ints:");
    for (int row = 0; row < 2; row++)
      for (int col = 0; col < 3; col++)
        read.append(' ').append(ints.getValueAt(row, col));
    read.append("\ndoubles:");
    for (int i = 0; i < values.length; i++)
      read.append(' ').append(doubles.getValueAt(i));
    read.append("\nstring: ").append(new NCTString("Grüße aus C++"));

    // The values were already copied into the builder, so printing after disposal reads no native
    // storage.
    NcRuntime.dispose(ints);
    NcRuntime.dispose(doubles);
    System.out.println(read);
  }
}
