/*
 * Bounds how long a repository operation may run by keeping a deadline in the resource context.
 * install reads a millisecond budget from the context; a positive Long creates an ActiveGuard
 * whose deadline is the current time plus that budget, and stores the guard in the context under
 * GUARD_KEY. Code further down the call chain finds the guard through check or getInstalled, using
 * only the context. Callers that got a real guard should call deactivate when done so the context
 * no longer holds it. With no usable budget, a shared InactiveGuard is returned that never fails
 * and reports unlimited time.
 */
package com.torberel.wcm.protocol.webdav.repository.monitor;

import com.sap.tc.logging.Location;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.http.IRequester;
import com.torberel.wcm.util.uri.RID;

public final class TimeGuard {
    private static final Location log = Location.getLocation(TimeGuard.class);
    /**
     * Context attribute for the current guard: activate writes it, deactivate clears it to null,
     * and check and getInstalled read it.
     */
    public static final String GUARD_KEY = "http://torberel.com/xmlns/cm/repository/web/guard";
    private static final String RC_LOOKUP_TIME_MS = "http://torberel.com/xmlns/cm/cache_max_lookup_time_ms";

    public static ITimeGuard install(final IResourceContext ctx, final String action, final RID rid) {
        // Only a Long above zero turns the guard on; null, zero, negative values or any other
        // type, such as an Integer, fall through to the inactive guard.
        final Object o = ctx.getObjectValue("http://torberel.com/xmlns/cm/cache_max_lookup_time_ms");
        if (o instanceof Long) {
            final long timeout = (Long)o;
            if (timeout > 0L) {
                if (TimeGuard.log.beDebug()) {
                    TimeGuard.log.debugT("Installing ITimeGuard for " + action + " on " + rid + " with timeout of " + timeout + " ms");
                }
                final ActiveGuard guard = new ActiveGuard(ctx, timeout, action, rid);
                // Storing the guard in the context is what lets check(ctx) find it later; if that
                // store fails the guard is still returned, but context-based checks will not see
                // it.
                guard.activate();
                return guard;
            }
        }
        if (TimeGuard.log.beDebug()) {
            TimeGuard.log.debugT("No timeout set for " + action + " on " + rid);
        }
        return InactiveGuard.INSTANCE;
    }

    public static ITimeGuard install(final String action, final IResource res) throws ResourceException {
        return install(res.getContext(), action, res.getRID());
    }

    /**
     * Does nothing when no ITimeGuard is stored, so it can be called freely in code that may run
     * without a guard.
     */
    public static void check(final IResourceContext ctx) throws TimeExceededException {
        final Object o = ctx.getObjectValue("http://torberel.com/xmlns/cm/repository/web/guard");
        if (o instanceof ITimeGuard) {
            ((ITimeGuard)o).check();
        }
    }

    public static ITimeGuard getInstalled(final IResourceContext ctx) {
        final Object o = ctx.getObjectValue("http://torberel.com/xmlns/cm/repository/web/guard");
        if (o instanceof ITimeGuard) {
            return (ITimeGuard)o;
        }
        return InactiveGuard.INSTANCE;
    }

    public static ITimeGuard getDummy() {
        return InactiveGuard.INSTANCE;
    }

    /**
     * Stateless shared instance: every check passes, and Long.MAX_VALUE remaining marks the time
     * as unlimited.
     */
    private static final class InactiveGuard implements ITimeGuard {
        public static final InactiveGuard INSTANCE = new InactiveGuard();

        public void check() throws TimeExceededException {
        }

        public void check(final long curTimeMS) throws TimeExceededException {
        }

        public void deactivate() {
        }

        public long getRemainingMS() {
            return Long.MAX_VALUE;
        }

        public void adjustSOTimeout(final IRequester req) {
        }
    }

    private static final class ActiveGuard implements ITimeGuard
    {
        private final long timeout;
        private final long limit;
        private final IResourceContext context;
        private final String operation;
        private final RID rid;
        
        public ActiveGuard(final IResourceContext ctx, final long timeout, final String op, final RID rid) {
            this.context = ctx;
            this.timeout = timeout;
            // The deadline is fixed once, at construction; for example, built at 1000 ms with a
            // timeout of 500 gives a limit of 1500.
            this.limit = System.currentTimeMillis() + this.timeout;
            this.operation = op;
            this.rid = rid;
        }
        
        @Override
		public void check() throws TimeExceededException {
            this.check(System.currentTimeMillis());
        }
        
        @Override
		public void check(final long curTimeMS) throws TimeExceededException {
            // The test is strict: with limit 1500, a check at 1500 passes and one at 1501 throws.
            if (curTimeMS > this.limit) {
                final StringBuffer buf = new StringBuffer(128);
                buf.append("time limit of ").append(this.timeout);
                buf.append(" ms has been exceeded for operation ");
                buf.append(this.operation);

                // The resource id is optional in the message; the operation name and timeout are
                // always included.
                if(this.rid != null){
                	buf.append(" on ").append(this.rid);
                }

                throw new TimeExceededException(buf.toString());
            }
        }
        
        @Override
		public void deactivate() {
            try {
                // A failure to clear the attribute is ignored, so the guard may stay visible in
                // the context.
                this.context.setObjectValue("http://torberel.com/xmlns/cm/repository/web/guard", null);
            }
            catch (ResourceException ignore) {}
        }
        
        public void activate() {
            try {
                this.context.setObjectValue("http://torberel.com/xmlns/cm/repository/web/guard", this);
            }
            catch (ResourceException ignore) {}
        }
        
        @Override
		public long getRemainingMS() {
            // Turns negative once the deadline has passed, which makes adjustSOTimeout leave the
            // socket alone.
            return this.limit - System.currentTimeMillis();
        }
        
        @Override
		public void adjustSOTimeout(final IRequester httpReq) {
            final long remainingMS = this.getRemainingMS();
            // Acts only while time remains; the Long.MAX_VALUE test excludes the unlimited value
            // the inactive guard reports.
            if (remainingMS > 0L && remainingMS != Long.MAX_VALUE) {
                final int timeout = httpReq.getSoTimeout();
                // A socket timeout of 0 or one longer than the time left is cut down; for example,
                // 3000 ms left turns 0 or 10000 into 3000, while 2000 is kept.
                if (timeout == 0 || timeout > remainingMS) {
                    int newTimeout = Integer.MAX_VALUE;
                    // Values that do not fit in an int are capped at Integer.MAX_VALUE instead of
                    // being cast.
                    if (remainingMS < 2147483647L) {
                        newTimeout = (int)remainingMS;
                    }
                    if (TimeGuard.log.beDebug()) {
                        TimeGuard.log.debugT("Adjusting HTTP Socket Operation timeout from " + timeout + " to " + newTimeout + " ms");
                    }
                    httpReq.setSoTimeout(newTimeout);
                }
            }
        }
    }
}
