/*
 * Converts old ACL rows in the background: for each queued connection it fills the Seg1–Seg10 hash
 * segment columns of rows where Seg1 is still NULL. Callers hand connections to the shared
 * instance through addConnection, which starts a worker thread if none is running. The worker
 * retries failed connections every 60 ms until the queue is empty. A static flag, read and written
 * under the instance lock, keeps at most one worker loop active. Successfully processed
 * connections are closed and removed from the queue.
 */
package com.torberel.wcm.util.acl.jdbc;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.jdbc.escape.Escape;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TableColumnPopulator extends Thread
{
    private static Location log = Location.getLocation(TableColumnPopulator.populatorClass == null ? (populatorClass = classForName("com.torberel.wcm.util.acl.jdbc.TableColumnPopulator")) : TableColumnPopulator.populatorClass);

    /**
     * Returns the single shared instance; connections queued on it are processed by the worker
     * that is running.
     */
    public static TableColumnPopulator getInstance()
    {
        return singleton;
    }

    public TableColumnPopulator()
    {
        con = Collections.synchronizedList(new ArrayList());
    }

    /**
     * Synchronised with done(), so a connection added just as the worker finishes still starts a
     * new worker.
     */
    public synchronized void addConnection(Connection con)
    {
        this.con.add(con);
        if(!populatorRunning)
            new Thread(this).start();
    }

    /**
     * Extra threads started by addConnection while a worker is active leave at once, because the
     * flag check and set happen together under the lock.
     */
    public void run()
    {
        synchronized(this)
        {
            if(populatorRunning)
            {
                log.infoT("run(68)", "Populator already running...");
                return;
            }
            populatorRunning = true;
        }
        boolean ok = true;
        // Repeats while any connection failed (sleeping 60 ms between passes) or while new
        // connections arrived during the last pass; it stops only when a pass succeeds and done()
        // finds the queue empty.
        do
        {
            if(ok = populate())
                continue;
            try
            {
                sleep(60L);
            }
            catch(InterruptedException ignore)
            {
            }
        } while(!ok || !done());
    }

    /**
     * Clears the running flag under the lock only when nothing is queued, so the check and the
     * flag reset cannot interleave with addConnection.
     */
    private synchronized boolean done()
    {
        if(!con.isEmpty())
            return false;
        populatorRunning = false;
        return true;
    }

    /**
     * Returns true only if every queued connection was converted; successful ones are removed, and
     * the index is stepped back so the next element, which shifts into the freed slot, is not
     * skipped. For example, with [a, b] where a succeeds, i goes to -1, then 0, and b is checked.
     */
    private boolean populate()
    {
        boolean finished = true;
        for(int i = 0; i < con.size(); i++)
            if(!populate((Connection)con.get(i)))
                finished = false;
            else
                con.remove(i--);

        return finished;
    }

    private boolean populate(Connection conn)
    {
        boolean ok = true;
        PreparedStatement st = null;
        ResultSet rs = null;
        try
		{
			List oldEntries = new ArrayList();
            log.infoT("populate(97)", "collecting old acl information...");
			
            try
            {
                // Collects the keys of unconverted rows; a row counts as unconverted while Seg1 is
                // NULL, and null keys are dropped.
                st = conn.prepareStatement("SELECT RID FROM wcm_app_acl_acl WHERE Seg1 IS NULL");
                for(rs = st.executeQuery(); rs.next();)
                {
                    String rid = rs.getString(1);
                    if(rid != null)
                        oldEntries.add(rid);
                }

            }
            catch(SQLException e)
            {
                log.errorT("populate(110)", (new StringBuffer()).append("Can't collection acl entries! - ").append(LoggingFormatter.extractCallstack(e)).toString());
                ok = false;
            }
            finally
			{				
				try
				{
					if(rs != null)
						rs.close();
				}
				catch(Exception ignore) { }
				try
				{
					if(st != null)
						st.close();
				}
				catch(Exception ignore) { }
			}
			
			if(oldEntries.size() > 0)
            {
                log.infoT("populate(131)", (new StringBuffer()).append("starting conversion in background...").toString());
                Iterator it = oldEntries.iterator();
            	do
                {
                    if(!it.hasNext())
                        break;
                    String rid = (String)it.next();
                    // Segments are computed from the unescaped key, while the Hash column is
                    // matched against the hash of the stored, escaped key.
                    Integer s[] = JDBCDatabaseConnectionUncached.makeHashSegments(Escape.unescapeSqlString(rid));
                    try
                    {
                        // The Seg1 IS NULL condition makes the update apply only to rows that are
                        // still unconverted, so rows already filled are left alone.
                        st = conn.prepareStatement("UPDATE wcm_app_acl_acl SET Seg1=?, Seg2=?, Seg3=?, Seg4=?, Seg5=?, Seg6=?, Seg7=?, Seg8=?, Seg9=?, Seg10=? WHERE (Hash=?) AND (RID=?) AND (Seg1 IS NULL)");
                        for(int i = 0; i < 10; i++)
                            if(s[i] == null)
                                st.setNull(i + 1, 4);
                            else
                                st.setInt(i + 1, s[i].intValue());

                        st.setInt(11, rid.hashCode());
                        st.setString(12, rid);
                        st.executeUpdate();
                        st.close();
                        // Each row is committed on its own, so rows converted before a failure
                        // stay converted.
                        conn.commit();
                    }
                    catch(SQLException e)
                    {
                        // A failed row is only logged here; the recount below decides whether this
                        // connection counts as done.
                        log.warningT("populate(157)", (new StringBuffer()).append("Could not populate ACL entry: ").append(rid).append(" - ").append(LoggingFormatter.extractCallstack(e)).toString());
                        if(st != null)
                            try
                            {
                                st.close();
                            }
                            catch(Exception ignore) { }
                    }
                    st = null;
                    try
                    {
                        // A 10 ms pause after each row.
                        sleep(10L);
                    }
                    catch(InterruptedException ignore)
                    {
                    }
                } while(true);
                log.infoT("populate(173)", (new StringBuffer()).append("conversion ended!").toString());

				try
				{
					// Success is decided by counting the rows still unconverted, so the connection
					// stays queued until the count reaches zero.
					st = conn.prepareStatement("SELECT COUNT(*) FROM wcm_app_acl_acl WHERE Seg1 IS NULL");
					rs = st.executeQuery();
					if(rs.next())
						ok = rs.getInt(1) == 0;
				}
				catch(SQLException e)
				{
					ok = false;
					log.warningT("populate(184)", (new StringBuffer()).append("Could not recount to be converted entries! - ").append(LoggingFormatter.extractCallstack(e)).toString());
				}
				finally
				{
					try
				    {
						if(rs != null)
							rs.close();
					}
					catch(Exception ignore) { }
					try
					{
						if(st != null)
							st.close();
					}
					catch(Exception ignore) { }
				}
				
				// Returning here still runs the outer finally, which closes the connection when
				// ok.
				return ok;
            }
		}
        finally
        {
			try
			{
				if(st != null)
					st.close();
			}
			catch(Exception ignore) { }

	        try
	        {
	            // The connection is closed here once its pass succeeded; a failed pass keeps it open for the next one.
	            if(ok)
	                conn.close();
	        }
	        catch(Exception ignore)
	        {
	        }
        }
        // Reached when there were no unconverted rows; ok is then false only if the initial select
        // failed.
        return ok;
    }

    /**
     * Static and shared with every instance; guarded by the lock in addConnection, run and done.
     */
    private static boolean populatorRunning = false;
    private static TableColumnPopulator singleton = new TableColumnPopulator();
    /**
     * Synchronised list of pending connections; entries are removed only by the worker after a
     * successful pass.
     */
    List con;

    static Class classForName (String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class populatorClass;
}
