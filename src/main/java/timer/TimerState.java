package timer;

/**
 * The study timer's generations: each hold raises generation; release and a due review copy it
 * into completedGeneration, so a later start of that generation ends.
 */
public final class TimerState {
    public long generation;
    public long completedGeneration;

    public TimerState(long generation) {
        this.generation = generation;
    }
}
