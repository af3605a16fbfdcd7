/*
 * Holds an array of shared-flow slots with a capacity and a count.
 */
package obsanor.core;

import kotlinx.coroutines.flow.internal.AbstractSharedFlowSlot;

public abstract class SlotBuffer {
    public AbstractSharedFlowSlot[] slots;
    public int capacity;
    public int count;
}
