package timer;

/**
 * The study timer's generations: each hold raises generation; release copies it into
 * savedGeneration; a due review copies it into completedGeneration.
 */
public final class TimerState {
    public long generation;
    public long savedGeneration;
    public long completedGeneration;

    public TimerState(long generation) {
        this.generation = generation;
    }
}
