/*
 * Holds the attribute id array that RecyclerView's styled-attribute lookups read by index.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130968725, 2130968726, 2130968727,
            2130968728, 2130968729, 2130968776, 2130968948, 2130968982, 2130968988};
}
