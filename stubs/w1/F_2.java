// Stand-in for RecyclerView.State (obfuscated w1.F_2): the adapter's item count during layout.
package w1;

public class F_2 {
    public int a;

    /** The item count. */
    public int a() {
        return a;
    }
}
