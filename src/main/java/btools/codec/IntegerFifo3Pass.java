/*
 * Records ints in pass 2 and replays them in insertion order in pass 3; other passes ignore adds
 * and read 1, so init() must run twice before recording.
 */
package btools.codec;

/**
 * Array based int list that is passed three times:
 * values are recorded with add(v) in pass 2 and read back
 * with getNext() in pass 3; init() starts the next pass.
 */
public class IntegerFifo3Pass {
  private int pass;
  private int[] buffer;
  private int size;
  private int pos;

  public IntegerFifo3Pass(int nd) {
    buffer = nd < 4 ? new int[4] : new int[nd];
  }

  private int get(int idx) {
    if (idx >= size)
      throw new IndexOutOfBoundsException("list size=" + size + " idx=" + idx);
    return buffer[idx];
  }

  public void add(int o) {
    if (pass == 2) {
      if (size == buffer.length) {
        // Doubling keeps appends cheap; the minimum capacity of 4 keeps size nonzero here.
        int[] newbuf = new int[2 * size];
        System.arraycopy(buffer, 0, newbuf, 0, size);
        buffer = newbuf;
      }
      buffer[size++] = o;
    }
  }

  public int getNext() {
    if (pass == 3) return get(pos++);
    return 1;
  }

  public void init() {
    pass++;
    pos = 0;
  }
}
