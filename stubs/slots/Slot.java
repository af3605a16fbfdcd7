// Stand-in for kotlinx-coroutines' internal AbstractSharedFlowSlot, the slot type obsanor.core.SlotBuffer holds.
package slots;

public abstract class Slot {
}
