package com.sap.sdb.programmargs;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;

/**
 * Reads a password from the terminal without echoing it.
 */
public class PasswordPrompt {

    private PasswordPrompt() {
    }

    /**
     * Prints the prompt and reads one line. Without a terminal (input redirected) the line is read
     * from standard input, byte by byte. Returns null at end of input or for an empty line.
     */
    public static String getPassword(String prompt) {
        char[] pw = null;
        Console console = System.console();
        if (console != null) {
            pw = console.readPassword("%s", prompt);
        } else {
            System.out.print(prompt);
            System.out.flush();
            // byte by byte, so that no reader buffers input meant for the caller
            try {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int c = System.in.read();
                while (c != -1 && c != '\n') {
                    if (c != '\r') line.write(c);
                    c = System.in.read();
                }
                if (c != -1 || line.size() > 0) pw = line.toString().toCharArray();
            } catch (IOException ex) {
                pw = null;
            }
        }
        if (pw == null || pw.length == 0) return null;
        return new String(pw);
    }
}
