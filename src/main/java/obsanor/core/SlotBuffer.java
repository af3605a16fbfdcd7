package obsanor.core;

import slots.Slot;

/**
 * Base holding a slot array alongside capacity and count fields for subclasses.
 */
public abstract class SlotBuffer {
    public Slot[] slots;
    public int capacity;
    public int count;
}
