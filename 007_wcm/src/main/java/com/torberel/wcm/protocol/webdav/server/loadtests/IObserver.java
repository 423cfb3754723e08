package com.torberel.wcm.protocol.webdav.server.loadtests;

import com.torberel.wcm.util.http.IResponse;
import com.torberel.wcm.util.uri.IHierarchicalUri;

import java.io.PrintStream;

/**
 * Receives crawl progress. Main sets the log, calls start, runs the walk, then calls finish and
 * printSummary.
 */
public interface IObserver
{
public abstract void start();
public abstract void finish();
public abstract void dequeued(IHierarchicalUri uri);
public abstract void discovered(IHierarchicalUri uri, long ms, IResponse response);
public abstract void error(IHierarchicalUri uri, Throwable cause);
public abstract boolean hasSeen(IHierarchicalUri uri);
public abstract void todo(int count);
public abstract void printSummary(PrintStream out);
public abstract void setLog(PrintStream out);
}
