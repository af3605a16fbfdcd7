// Stand-in for Guava's private Ints.IntArrayAsList (obfuscated F2.b_2): a fixed-size List view of an int[] range.
package F2;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class b_2 extends AbstractList<Integer> implements RandomAccess {
    public final int[] o;
    public final int p;
    public final int q;

    public b_2(int start, int end, int[] array) {
        this.o = array;
        this.p = start;
        this.q = end;
    }

    @Override
    public Integer get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size());
        }
        return o[p + index];
    }

    @Override
    public Integer set(int index, Integer element) {
        Integer old = get(index);
        o[p + index] = element;
        return old;
    }

    @Override
    public int size() {
        return q - p;
    }
}
