/**
 *  FrameTimer provides a simple way to keep track of the time between frames, and uses the RunningStats
 *  class to smooth out the time computed between frames.
  */
class FrameTimer {

    /** RunningStats class instance to manage the smoothing. */
    private RunningStats smoother = new RunningStats(30);
    /** Current timestamp since timer start (ms). */
    private long current;
    /** Elapsed time measured at the previous run (ms). */
    private long lastElapsed;
    /** Timestamp when timer started (ms). */
    private long start;

    /*
     *   PUBLIC METHODS
     */

    /**
     *  Get the current timestamp.
     *
     *  @return current timestamp.
     */
    public long getCurrent() {
        return current;
    }

    /**
     *  Initializes the timer to the current system time. Smoothing operations are also reset to their
     *  initial states.
     */
    public FrameTimer() {
        start();
    }

    /**
     * Initializes the timer to the current system time. Smoothing operations are also reset to their initial states.
     */
    public void start() {
        // The window holds 30 samples, and it restarts at 30 ms.
        smoother.reset(30.0F);
        start = System.currentTimeMillis();
        current = 0;
        lastElapsed = 0;
    }

    /**
     *  Compute the elapsed time between frames, smooths and accumulates the value.
     */
    public void run() {

        long elapsed = System.currentTimeMillis() - start;
        long delta = elapsed - lastElapsed;
        lastElapsed = elapsed;

        long smoothedDelta = (long) smoother.get(delta);

        // A smoothed delta more than twice the raw one means a jump such as a pause ending, so the
        // average restarts from the raw value.
        if (delta > 0 && smoothedDelta > delta * 2) {
            smoother.reset(delta);
            if (current < elapsed) {
                current = elapsed;
                return;
            } else {
                return;
            }
        }

        current += smoothedDelta;
        // Current never falls behind the real elapsed time. Smoothing may run ahead but never
        // behind.
        if (current < elapsed)
            current = elapsed;

    }

    /**
     *  Get the current timestamp as absolute system time.
     *
     *  @return current timestamp plus the start time (ms).
     */
    public long getTimestamp()
    {
        return current + start;
    }

}
