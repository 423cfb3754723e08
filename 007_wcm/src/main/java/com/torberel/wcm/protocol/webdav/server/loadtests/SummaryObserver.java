/*
 * Gathers crawl statistics from worker threads through IObserver callbacks. A URI passes into the
 * in-transit set when dequeued, then moves to the visited set when discovered, and hasSeen checks
 * both sets so a URI is not queued twice. start resets all counters and, when a positive interval
 * was set, launches a thread that prints progress periodically; finish stamps the end time and
 * stops that thread. Every callback is synchronized on the observer, so workers and the progress
 * thread share its state safely in sequence. setLog and outputIntermediateTo must be called before
 * start to take effect.
 */
package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.IHierarchicalUri;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class SummaryObserver implements IObserver {

    /** the path at which crawling started */
    private final IHierarchicalUri startUri;

    /** the maximum crawl depth */
    private final int depth;

    /** the number of workers */
    private final int workerCount;

    /** the intermediate output interval in milliseconds */
    private long interval;

    /** verbose ouput */
    private final boolean verbose;

    /** set of visited documents */
    private final Set/*<IHierarchicalUri>*/ visited;

    /** set of enqueued documents */
    private final Set/*<IHierarchicalUri>*/ inTransit;

    /** number of uris enqueued */
    private int todo;

    /** number of uris discovered */
    private int discovered;

    /** used for time measurement */
    private long start, end;
    /** time measurement on the item that took longest to discover */
    private long maxDuration;
    /** uri to the item that took longest to discover */
    private IHierarchicalUri maxUri;

    /** true iff crawling work is done */
    private boolean finished;

    /** the output stream for the intermediate messages*/
    private PrintStream intermediateOS;

    /** the output stream for logging the crawled resources*/
    private PrintStream log;

    /** intermediate crawling progress output worker */
    private IntervalDumper dumper;

    /** factory */
    public static SummaryObserver getInstance(IHierarchicalUri start, int depth, int workerCount, boolean verbose) {
        return new SummaryObserver(start, depth, workerCount, verbose);
    }

    /** do not instantiate directly */
    private SummaryObserver(IHierarchicalUri start, int depth, int workerCount, boolean verbose) {
        this.startUri = start;
        this.depth = depth;
        // Both sets are HashSets, so duplicates are judged by the equals and hashCode of
        // IHierarchicalUri.
        this.visited = new HashSet();
        this.inTransit = new HashSet();
        this.workerCount = workerCount;
        this.verbose = verbose;
    }

    public void setLog(PrintStream log) {
        this.log = log;
    }

    /**
     * Must precede start, which reads these fields. An interval of zero or less means no progress
     * thread is started.
     */
    public synchronized void outputIntermediateTo(PrintStream os, long interval) {
        this.interval = interval;
        this.intermediateOS = os;
    }


    // ------------------------------------------------------------------------
    // -- life cycle
    // ------------------------------------------------------------------------

    public synchronized void start() {
        // Clearing everything here lets one observer be reused for several crawls.
        start = System.currentTimeMillis();
        visited.clear();
        inTransit.clear();
        discovered = 0;
        todo = 0;
        maxDuration = 0;
        maxUri = null;
        finished = false;

        if (interval > 0) {
            dumper = IntervalDumper.getInstance( this, intermediateOS, interval);
            dumper.start();
        }
    }

    public synchronized void finish() {
        end = System.currentTimeMillis();
        finished = true;
        // Clearing the reference after signalling lets a later start create a fresh dumper.
        if (dumper != null) {
            dumper.finish();
            dumper = null;
        }
    }

    // ------------------------------------------------------------------------
    // -- implementation of IObserver
    // ------------------------------------------------------------------------

    public synchronized void dequeued(IHierarchicalUri uri) {
        inTransit.add(uri);
    }

    public synchronized void discovered(IHierarchicalUri uri, long duration, IResponse resp) {
        discovered++;
        // The counter rises even for a repeat, so discovered can exceed visited.size(), which
        // getVisited reports.
        if(!visited.add(uri))
            System.err.println("discovered AGAIN " + uri);
        inTransit.remove(uri);
        // The strict comparison keeps the first URI seen when two durations tie.
        if (duration > maxDuration) {
            maxDuration = duration;
            maxUri = uri;
        }

            // A configured log takes precedence. Without one, only verbose mode prints anything,
            // and only for statuses of 400 or above.
            if(log != null) {
                log.println(uri + " " + resp.getStatus() + " " + resp.getStatusDescription() + " (" + duration + " ms)");
            } else if(verbose && resp.getStatus() >= 400) {
                System.out.println("Lookup returned " + resp.getStatus() + " " + resp.getStatusDescription() + " on " + uri);
            }
    }

    /**
     * The URI stays in the in-transit set and is not counted as discovered, so it keeps showing as
     * in progress and hasSeen stays true.
     */
    public synchronized void error(IHierarchicalUri uri, Throwable ex) {
        if(log != null) {
            log.println(uri + " Exception: " + ex.getMessage());
        ex.printStackTrace(log);
        } else {
            System.out.println("Lookup ERROR on " + uri);
        ex.printStackTrace(System.out);
    }
    }

    public synchronized boolean hasSeen(IHierarchicalUri uri) {
        return visited.contains(uri) || inTransit.contains(uri);
    }

    public synchronized void todo(int count) {
        // The value is replaced rather than added to, so it reflects the caller's latest queue
        // size.
        todo = count;
    }

    // ------------------------------------------------------------------------
    // -- accessors for collected data
    // ------------------------------------------------------------------------
    public long getMaxDuration() {
        return maxDuration;
    }

    public IHierarchicalUri getMaxUri() {
        return maxUri;
    }

    public Set getVisited() {
        if(visited.size() != discovered)
            System.err.println("Observer: visited size " + visited.size() + " != discovered " + discovered);
        // The returned set is a read-only view of the live set, not a snapshot.
        return Collections.unmodifiableSet(visited);
    }

    // ------------------------------------------------------------------------
    // -- summary output
    // ------------------------------------------------------------------------

    public synchronized void printIntermediate(PrintStream os) {
        // The leading carriage return makes each update overwrite the previous one on a terminal,
        // for example "(120/40/8)".
        os.print("\r("+discovered+"/"+todo+"/"+inTransit.size()+") (found/todo/in progress)");
    }

    public synchronized void printSummary(PrintStream os) {
        // This is meaningful only after finish has set end. With no visited documents, the
        // per-document division yields NaN or Infinity rather than throwing.
        long duration = end - start;
        int count = visited.size();
        float seconds = duration / 1000f;
        // For example, 12.5 seconds over 250 documents gives 0.05 per document.
        float sd = seconds / count;
        float av = getMaxDuration() / 1000f;
        if(verbose) {
            os.println("Crawled:     " + startUri);
            os.println("MaxDepth:    " + depth);
            os.println("Workers:     " + workerCount);
            os.println("Documents:   " + count);
            os.println("Duration:    " + seconds + " sec");
            os.println("Seconds/Doc: " + sd + " ms");
            os.println("Maximum:     " + av + " sec on " + getMaxUri());
        } else {
            os.print("[" + count + " docs]");
        }
    }

    /** The thread that outputs the intermediate summary upon request */
    private static class IntervalDumper extends Thread {
        private final SummaryObserver observer;
        private final PrintStream os;
        private final long interval;
        private boolean finished;

        public static IntervalDumper getInstance(SummaryObserver observer, PrintStream os, long interval) {
            return new IntervalDumper(observer, os, interval);
        }

        private IntervalDumper(SummaryObserver observer, PrintStream os, long interval) {
            this.observer = observer;
            this.os = os;
            this.interval = interval;
        }

        public synchronized void finish() {
            finished = true;
        }

        public synchronized boolean isFinished() {
            return finished;
        }

        public void run() {
            // Interrupts are ignored, and the flag is checked again after each sleep. The thread
            // therefore exits within one interval of finish and prints nothing once it sees the
            // flag.
            while (!isFinished()) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException ex) {}
                if (!isFinished())
                    observer.printIntermediate(os);
            }
        }

    }
}
