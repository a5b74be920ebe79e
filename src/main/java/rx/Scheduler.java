package rx;

import java.util.concurrent.TimeUnit;

import rx.g.c;

/**
 * Represents an object that schedules units of work.
 */
public abstract class Scheduler {

    /**
     * Clock drift, read from the "rx.scheduler.drift-tolerance" property in minutes (default 15), beyond which
     * periodic scheduling rebases its start point on the current time.
     */
    static final long DRIFT_TOLERANCE_NANOS;

    static {
        // Long.getLong falls back to 15 when the property is missing or not a number. The default
        // is 15 minutes, or 900,000,000,000 ns.
        DRIFT_TOLERANCE_NANOS = TimeUnit.MINUTES.toNanos(Long.getLong("rx.scheduler.drift-tolerance", 15));
    }

    /**
     * Creates a {@link Scheduler.Worker} that runs actions.
     *
     * @return a Worker to schedule actions on
     */
    public abstract Worker createWorker();

    /**
     * Returns the current time of this scheduler.
     *
     * @return The current time in milliseconds, as returned by {@link System#currentTimeMillis()}
     */
    public long now() {
        // This is wall-clock time and can jump, which is what the drift tolerance in
        // schedulePeriodically handles.
        return System.currentTimeMillis();
    }

    /**
     * Schedules actions and can be unsubscribed as a {@link Subscription}.
     */
    public abstract static class Worker implements Subscription {

        /**
         * Schedules an action and returns a {@link Subscription} for it.
         *
         * @param action the Action to schedule
         * @return a subscription to be able to unsubscribe from action
         */
        public abstract Subscription schedule(rx.c.a_2 action);

        /**
         * Schedules an action after a delay and returns a {@link Subscription} for it.
         *
         * @param action    the Action to schedule
         * @param delayTime the time to delay execution of {@code action}
         * @param unit      the time unit {@code delayTime} is expressed in
         * @return a {@link Subscription} to be able to unsubscribe from action
         */
        public abstract Subscription schedule(rx.c.a_2 action, long delayTime, TimeUnit unit);

        /**
         * Gets the current time, in milliseconds, according to this worker.
         *
         * @return the current time, in milliseconds
         */
        public long now() {
            return System.currentTimeMillis();
        }

        /**
         * Schedules an action to be executed periodically by rescheduling it after each run.
         *
         * @param action the Action to execute periodically
         * @param initialDelay delay time to wait before executing action the first time
         * @param period the time interval to wait each time in between executing action
         * @param unit    the time unit {@code initialDelay} and {@code period} are expressed in
         * @return A subscription that will cancel the continuation of this
         *         delayed schedule immediately.
         */
        public final Subscription schedulePeriodically(final rx.c.a_2 action, final long initialDelay, final long period, final TimeUnit unit) {
            // All arithmetic is in nanoseconds derived from the millisecond clock, so the
            // effective resolution is 1 ms.
            final long periodInNanos = unit.toNanos(period);
            final long firstNowNanos = TimeUnit.MILLISECONDS.toNanos(now());
            final long firstStartInNanos = firstNowNanos + unit.toNanos(initialDelay);

            // Checked before every run, so once the returned subscription is unsubscribed, no
            // further run executes the action.
            final c mas = new c();

            final rx.c.a_2 recursiveAction = new rx.c.a_2() {
                // count is the number of runs completed so far, and it fixes each target time on
                // the grid.
                long count;
                long lastNowNanos = firstNowNanos;
                long startInNanos = firstStartInNanos;

                @Override
                public void a() {
                    // A run that was already queued when cancellation happened does nothing and
                    // schedules nothing further.
                    if (!mas.isUnsubscribed()) {
                        action.a();

                        long nextTick;

                        long nowNanos = TimeUnit.MILLISECONDS.toNanos(Worker.this.now());
                        // If the clock moved in a direction quite a bit, rebase the repetition period
                        if (nowNanos + DRIFT_TOLERANCE_NANOS < lastNowNanos || nowNanos >= lastNowNanos + periodInNanos + DRIFT_TOLERANCE_NANOS) {
                            // Taken when the clock moved back more than the tolerance, or forward
                            // by more than one period plus the tolerance. With a 1 s period, a
                            // 20-minute forward jump rebases, while a run 2 s late does not.
                            nextTick = nowNanos + periodInNanos;
                            /*
                             * Shift the start point back by the drift as if the whole thing
                             * started count periods ago.
                             */
                            startInNanos = nextTick - (periodInNanos * (++count));
                        } else {
                            // Fixed-rate targets keep a slow action from adding delay. With start
                            // 0 and a 100 ms period, the third run aims at 300 ms even if the
                            // second ran at 130 ms.
                            nextTick = startInNanos + (++count * periodInNanos);
                        }
                        lastNowNanos = nowNanos;

                        // When a run is late, the delay shrinks, and it may reach zero or below,
                        // so the schedule catches up.
                        long delay = nextTick - nowNanos;
                        mas.a(Worker.this.schedule(this, delay, TimeUnit.NANOSECONDS));
                    }
                }
            };

            c firstSubscription = new c();
            mas.a(firstSubscription);
            // The first run uses initialDelay in the caller's unit, and later runs use nanosecond
            // delays.
            firstSubscription.a(schedule(recursiveAction, initialDelay, unit));

            return mas;
        }

    }
}
