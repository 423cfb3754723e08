package com.torberel.wcm.util.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Output is directly sent to a file. Will produce numbered backup files
 * if the specified size limit is reached.
 */
public class FileChannel extends AbstractChannel implements IChannel {
    /** Creates new FileChannel */
    public FileChannel(String fileName, Long maxSize, Integer maxBacklog, Boolean showStackTraces, Boolean showThreads) throws Exception {
        super(maxSize, maxBacklog, showStackTraces, showThreads);
        this.setFileName(fileName);
    }

    public void setFileName(String value) throws FileNotFoundException {
        if(value == null) {
            System.out.println("com.torberel.wcm.util.log.FileChannel: no filename is specified!");
        }
        // The size of an existing file counts toward the limit, because the stream below appends
        // rather than truncates.
        m_fileName = value;
        File f = new File(value);
        if(f.exists()) {
            m_bytesWritten = f.length();
        }
        else {
            m_bytesWritten = 0;
        }

        m_fileName = value;
        m_output = new FileOutputStream(value, true);
    }

    public void finalize() {
        try {
            if(m_output != null) {
                m_output.close();
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Synchronized so that writing, counting and rotation from different threads do not
     * interleave.
     */
    public synchronized void log(String category, int logMask, Object msgText, Throwable exc) {
        if(m_output == null) {
            if(m_fileName == null) {
                return;
            }
            try {
                m_output = new FileOutputStream(m_fileName, true);
                m_bytesWritten = new File(m_fileName).length();
            }
            catch(Exception e) {
                return;
            }
        }
        try {
            String msg = getLogText(category, logMask, msgText, exc);
            byte b[] = msg.getBytes();

            m_output.write(b);
            m_output.flush();
            m_bytesWritten += b.length;

            // A maxSize of 0 or less disables rotation. The check runs after the write, so a file
            // can exceed the limit by one message.
            if((m_maxSize > 0) && (m_bytesWritten >= m_maxSize)) {
                backlog();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /** takes care in order of the filename and the needed rename */
    private void backlog() throws Exception {
        // 400 attempts with a 10 ms pause each, so the rename is tried for roughly 4 seconds.
        // After the last attempt the loop ends whether or not it succeeded.
        final int FILE_ACCESS_RETRIES = 400;

        // The current stream is closed before its file is renamed or deleted.
        m_output.close();
        m_output = null;

        boolean keepContent = false;
        if(m_maxBacklog > 0) {
            //1 delete last one 
            File f;
            File backup;

            // Backup names append the number directly, e.g. "app.log3" for a backlog of 3.
            f = new File(m_fileName + m_maxBacklog);
            if(f.exists()) {
                f.delete();
            }

            //2 shift the remaining backups up by one
            for(int i = m_maxBacklog - 1; i > 0; i--) {
                f = new File(m_fileName + i);
                if(f.exists()) {
                    backup = new File(m_fileName + (i + 1));
                    f.renameTo(backup);
                }
            }

            //3  perform backup aka rename actual file to first backup 
            //   this may fail because of parallel (internal) access to stream
            //   so take loop to be sure

            int loop = 0;

            while(true) {
                f = new File(m_fileName);
                backup = new File(m_fileName + 1);

                if(f.renameTo(backup)) {
                    break;
                }
                ;
                if(loop++ >= FILE_ACCESS_RETRIES) {
                    keepContent = true;
                    break;
                }
                ;
                Thread.sleep(10);
            }
        }
        else {
            // Without a backlog the full file is deleted and logging restarts in an empty file.
            File f = new File(m_fileName);
            f.delete();
        }

        // Truncates, unless the rename to the first backup failed; then the content is kept and appended to.
        m_output = new FileOutputStream(m_fileName, keepContent);
        m_bytesWritten = 0;
    }

    private String m_fileName = null;
    private FileOutputStream m_output = null;
    private long m_bytesWritten = 0;
}
