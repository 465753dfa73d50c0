package app.zalravan.sdk.core.concurrency;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates thread factories whose threads are named {@code <prefix>-<n>}, with
 * {@code n} counting up from 1 per factory.
 */
public final class ZalravanThreadFactory {

    private ZalravanThreadFactory() {}

    /** Daemon threads, so they never block JVM shutdown. */
    public static ThreadFactory daemon(String prefix) {
        return new NamedFactory(prefix, true);
    }

    /** User-thread (non-daemon) variant. */
    public static ThreadFactory userThread(String prefix) {
        return new NamedFactory(prefix, false);
    }

    private static final class NamedFactory implements ThreadFactory {
        private final String prefix;
        private final boolean daemon;
        /**
         * The counter belongs to each factory, so two factories with the same prefix both name
         * their first thread "<prefix>-1". incrementAndGet makes numbering start at 1.
         */
        private final AtomicInteger counter = new AtomicInteger(0);

        NamedFactory(String prefix, boolean daemon) {
            // A null or blank prefix fails when daemon() or userThread() is called, not later when
            // a thread is created.
            if (prefix == null || prefix.isBlank()) {
                throw new IllegalArgumentException("prefix must be a non-blank thread name");
            }
            this.prefix = prefix;
            this.daemon = daemon;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, prefix + "-" + counter.incrementAndGet());
            // Set explicitly because a new Thread otherwise inherits daemon status from the thread
            // that creates it.
            thread.setDaemon(daemon);
            return thread;
        }
    }
}
