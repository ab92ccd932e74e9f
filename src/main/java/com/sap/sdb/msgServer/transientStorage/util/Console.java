/*
 * Writes trace text to standard output, to a rotating trace file, or to both. It works either
 * through a shared instance reached by the static methods or through instances built directly. The
 * static methods create the shared instance when first needed; until one exists, the static
 * println calls go straight to System.out. Each instance keeps a display flag, an open file writer
 * and a row counter. Line writes go through writeFile, which turns the current file into a
 * '~'-prefixed old file once maxRows lines are written, so at most two trace files exist. Any file
 * error switches file output off and display on.
 */
package com.sap.sdb.msgServer.transientStorage.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Console
{
    private static final int MIN_FILE_SIZE = 50;
    private static final int DEFAULT_FILE_SIZE = 1000;
    private static final String OLD_FILE_PREFIX = "~";
    private static final String EMPTY_STRING = "";

    private boolean m_display = true;
    private int m_rowCount = 0;
    private int m_maxRows = DEFAULT_FILE_SIZE;
    private String m_currFilename = null;
    private String m_oldFilename = null;
    private PrintWriter m_fileWriter = null;

    private static Console s_instance = null;

    /**
     * Opens the shared trace file and returns false for a null name, when a file is already open,
     * or when opening fails, so a second call while a file is open changes nothing.
     */
    public static boolean createFile(String filename)
    {
        if (filename == null) {
            return false;
        }

        if (s_instance == null) {
            s_instance = new Console();
        }

        // a file is already open
        if (s_instance.m_fileWriter != null) {
            return false;
        }

        return s_instance.initFile(filename);
    }

    public static void println()
    {
        // Until something creates the shared instance, output goes straight to standard output;
        // after that, the instance's display flag and file decide where it goes.
        if (s_instance == null) {
            System.out.println();
        } else {
            s_instance.writeln();
        }
    }

    public static void println(String line)
    {
        if (s_instance == null) {
            System.out.println(line);
        } else {
            s_instance.writeln(line);
        }
    }

    public static void printStackTrace(Exception ex)
    {
        if (s_instance == null) {
            // Creates the shared instance so the trace can be written as one block and flushed;
            // with the default display flag it still reaches standard output.
            s_instance = new Console();
        }

        s_instance.writeStackTrace(ex);
    }

    public static void printUsedMemory(String text)
    {
        if (s_instance == null) {
            s_instance = new Console();
        }

        s_instance.writeUsedMemory(text);
    }

    public static void setDisplay(boolean display)
    {
        // Display is on by default, so turning it on needs no instance; turning it off creates one
        // to hold the flag, and later static println calls then go through it.
        if (s_instance == null) {
            if (display) {
                return;
            }
            s_instance = new Console();
        }
        s_instance.m_display = display;
    }

    /**
     * Examples: 0 gives Integer.MAX_VALUE, so the file never rotates; 30 or any negative value
     * gives 1000; 200 stays 200.
     */
    public static void setFileSize(int maxRows)
    {
        if (s_instance == null) {
            s_instance = new Console();
        }

        // 0 means unlimited; too small values fall back to the default
        s_instance.m_maxRows =
                (maxRows == 0)
                ? Integer.MAX_VALUE
                : (maxRows < MIN_FILE_SIZE) ? DEFAULT_FILE_SIZE : maxRows;
    }

	public Console()
	{
	}

    public Console(boolean display, String filename) 
    {
        m_display = display;
        // A console built without a row limit never rotates its file.
        m_maxRows = Integer.MAX_VALUE;
        if (filename != null) {
            initFile(filename);
        }
    }
    
    public Console(boolean display, String filename, int maxRows)
    {
        m_display = display;
        // The limit is used as given, without the clamping that setFileSize applies.
        m_maxRows = maxRows;
        if (filename != null) {
            initFile(filename);
        }
    }

    /**
     * After close, writeFile finds a null writer, so later output reaches only the screen, and
     * only if display is on.
     */
    public synchronized void close()
    {
        if (m_fileWriter != null) {
            m_fileWriter.close();
            m_fileWriter = null;
        }
        if (m_display) {
            System.out.flush();
        }
    }

    public synchronized void flush()
    {
        if (m_fileWriter != null) {
            m_fileWriter.flush();
        }
        if (m_display) {
            System.out.flush();
        }
    }

    public void write(String line)
    {
        if (m_display) {
            System.out.print(line);
        }
        if (m_fileWriter != null) {
            // Text written without a line feed does not count toward the rotation limit; only
            // writeln calls advance the row count.
            writeFile(false, line);
        }
    }

    public void writeln()
    {
        if (m_display) {
            System.out.println();
        }
        if (m_fileWriter != null) {
            writeFile(true, EMPTY_STRING);
        }
    }

    public void writeln(String line)
    {
        if (m_display) {
            System.out.println(line);
        }
        if (m_fileWriter != null) {
            writeFile(true, line);
        }
    }

    public void writelnFileOnly(String line)
    {
        if (m_fileWriter != null) {
            writeFile(true, line);
        }
    }

    public synchronized void writeStackTrace(Exception ex)
    {
        // Renders the trace into memory first so it reaches screen and file as a single writeln,
        // then flushes both so the trace is written out without waiting for buffered output.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        PrintWriter printWriter = new PrintWriter(byteStream, true);
        ex.printStackTrace(printWriter);
        printWriter.flush();
        String stackTrace = byteStream.toString();
        printWriter.close();

        writeln(stackTrace);
        if (m_fileWriter != null) {
            m_fileWriter.flush();
        }
        if (m_display) {
            System.out.flush();
        }
    }

    public void writeUsedMemory(String text)
    {
        // Asks for a collection first so the figure counts live objects more than garbage; used
        // memory is total heap minus free heap. Example: 5,767,168 bytes gives 5632 KB and 5 MB,
        // each by truncating integer division.
        System.gc();
        Runtime runTimeRef = Runtime.getRuntime();
        long usedBytes = runTimeRef.totalMemory() - runTimeRef.freeMemory();
        long usedKB = usedBytes / 1024;
        long usedMB = usedKB / 1024;
        String line =
            new StringBuffer().append(usedMB).append(" MB  (")
            .append(usedKB).append(" KB, ").append(usedBytes).append(" bytes)")
            .toString();

        // A null label prints just the figures; otherwise one space joins the label and the
        // figures.
        if (text == null) {
            writeln(line);
        } else {
            writeln(new StringBuffer().append(text).append(" ").append(line)
                    .toString());
        }
    }

    private boolean initFile(String traceFilename)
    {
        try {
            File currFile = new File(traceFilename);
            m_fileWriter = new PrintWriter(new FileWriter(currFile));

            // Builds the old file name in the same directory: with '/' as separator,
            // 'logs/trace.txt' becomes 'logs/~trace.txt', and a bare 'trace.txt', which has no
            // parent, becomes '~trace.txt'.
            String path = currFile.getParent();
            if (path == null) {
                path = EMPTY_STRING;
            } else if (path.length() > 0) {
                path = new StringBuffer().append(path).append(File.separator)
                       .toString();
            }
            m_oldFilename = new StringBuffer().append(path)
                            .append(OLD_FILE_PREFIX).append(currFile.getName())
                            .toString();
            m_currFilename = traceFilename;
            return true;
        } catch (Exception ex) {
            // On failure the console falls back to screen output so trace lines are not silently
            // dropped.
            System.out.println("*** create file: " + ex.toString());
            m_fileWriter = null;
            m_display = true;
            return false;
        }
    }

    private synchronized void writeFile(boolean withLineFeed, String line)
    {
        // the file may have been closed since the caller checked it
        if (m_fileWriter == null) {
            return;
        }
        try {
            // rotate: current file becomes the old file, a new one is started
            if (m_rowCount >= m_maxRows) {
                // With maxRows 1000, the 1001st line triggers this branch: the earlier old file is
                // deleted, the current file is closed and renamed to the old name, and a new empty
                // file takes the current name before the line is written.
                File oldFile = new File(m_oldFilename);
                oldFile.delete();
                m_fileWriter.close();
                File currFile = new File(m_currFilename);
                currFile.renameTo(oldFile);
                m_fileWriter = new PrintWriter(new FileWriter(m_currFilename));
                m_rowCount = 0;
            }

            if (withLineFeed) {
                m_rowCount++;
                m_fileWriter.println(line);
            } else {
                m_fileWriter.print(line);
            }

        } catch (Exception ex) {
            // Any I/O failure, including one during rotation, disables the file for the rest of
            // the instance's life and forces screen output.
            System.out.println("*** write trace file: " + ex.toString());
            m_fileWriter = null;
            m_display = true;
        }
    }
}
