package com.sap.sdb.syncMan.util;

/**
 * This class is used for SyncMan memory and performance profiling.
 * This is a convenience class for quick checks only.
 * The standard garbage collection functionality cannot be bypassed.
 */
public class MemoryTrace {

  /**
   * Keeps a history of the memory usage.
   */
  static private long m_lastMemoryUsed;
  
  /**
   * Init memory statistics. 
   */
  static {
    // The baseline is taken at class initialisation, so the first printMemory reports the change
    // since this class was first used.
    System.gc(); 
    Runtime runTimeRef = Runtime.getRuntime();
    m_lastMemoryUsed = runTimeRef.totalMemory() - runTimeRef.freeMemory();
  }

  /**
   * Prints free memory. Runs garbage collection. 
   */
  static public void printMemory () {
    System.gc(); 
    Runtime runTimeRef = Runtime.getRuntime();
    long totalMemory = runTimeRef.totalMemory(); 
    long memoryUsed = totalMemory - runTimeRef.freeMemory();
    // The sign is written separately so the difference is always printed as a positive number,
    // e.g. last 1000 and now 800 gives "   memory: -200".
    String changeMsg = (memoryUsed >= m_lastMemoryUsed ? 
              "   memory: +" + (memoryUsed - m_lastMemoryUsed)
            : "   memory: -" + (m_lastMemoryUsed - memoryUsed ));
    DebugOutput.println (changeMsg + " bytes (used: " + memoryUsed + " bytes, total: " 
        + (totalMemory / 1024) + " KB)");
    m_lastMemoryUsed = memoryUsed;
  }
  
}
