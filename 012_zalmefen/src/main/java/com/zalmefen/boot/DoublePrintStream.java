/*
 * A print stream that sends every write, print and println to two streams in turn, first stream1
 * and then stream2, so one output can go to the console and a file together. The flush and close
 * calls likewise reach both streams, and checkError reports an error if either stream has one.
 */
package com.zalmefen.boot;

/**
 * Each overridden method calls stream1 first and stream2 second, so text appears in the same order
 * in both.
 */
public class DoublePrintStream extends java.io.PrintStream
{
    /**
     * The first target, which is also handed to the base class, so PrintStream methods not
     * overridden here write only to it.
     */
    protected java.io.PrintStream stream1 = null;
    protected java.io.PrintStream stream2 = null;
    
    public DoublePrintStream (java.io.PrintStream stream1, java.io.PrintStream stream2)
    {
        // Gives the base class a destination; the overridden methods below bypass it and call both
        // streams themselves.
        super(stream1);
        this.stream1 = stream1;
        this.stream2 = stream2;
    }
    
    public void flush()
    {
        stream1.flush();
        stream2.flush();
    }
    
    public void close()
    {
        // Both streams are closed, so closing this stream also closes the console stream it wraps.
        stream1.close();
        stream2.close();
    }
    
    public boolean checkError()
    {
        // Because of the short-circuit, stream2 is not asked when stream1 already reports an
        // error.
        return stream1.checkError() || stream2.checkError();
    }
    
    public void write(int b)
    {
        stream1.write(b);
        stream2.write(b);
    }
    
    /**
     * Passes the same slice to both streams, so off and len must be valid for buf or the first
     * call fails before the second runs.
     */
    public void write(byte buf[], int off, int len)
    {
        stream1.write(buf, off, len);
        stream2.write(buf, off, len);
    }
    
    public void print(boolean b)
    {
        stream1.print(b);
        stream2.print(b);
    }
    
    public void print(char c)
    {
        stream1.print(c);
        stream2.print(c);
    }
    
    public void print(int i)
    {
        stream1.print(i);
        stream2.print(i);
    }
    
    public void print(long l)
    {
        stream1.print(l);
        stream2.print(l);
    }
    
    public void print(float f)
    {
        stream1.print(f);
        stream2.print(f);
    }
    
    public void print(double d)
    {
        stream1.print(d);
        stream2.print(d);
    }
    
    public void print(char s[])
    {
        stream1.print(s);
        stream2.print(s);
    }
    
    public void print(String s)
    {
        stream1.print(s);
        stream2.print(s);
    }
    
    public void print(Object obj)
    {
        stream1.print(obj);
        stream2.print(obj);
    }

    public void println()
    {
        stream1.println();
        stream2.println();
    }
    
    public void println(boolean x)
    {
        stream1.println(x);
        stream2.println(x);
    }
    
    public void println(char x)
    {
        stream1.println(x);
        stream2.println(x);
    }
    
    public void println(int x)
    {
        stream1.println(x);
        stream2.println(x);
    }
    
    public void println(long x)
    {
        stream1.println(x);
        stream2.println(x);
    }
    
    public void println(float x)
    {
        stream1.println(x);
        stream2.println(x);
    }
    
    public void println(double x)
    {
        stream1.println(x);
        stream2.println(x);
    }
    
    public void println(char x[])
    {
        stream1.println(x);
        stream2.println(x);
    }
    
    public void println(String x)
    {
        stream1.println(x);
        stream2.println(x);
    }
    
    public void println(Object x)
    {
        stream1.println(x);
        stream2.println(x);
    }
    
}
