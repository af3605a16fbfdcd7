package bridge;

/** What a start command does: hold the timer, wait for a newer start, or end the service. */
public enum TimerPhase {
    HOLD,
    WAIT,
    END
}
