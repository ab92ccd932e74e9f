package com.sap.sdb.syncMan.tool;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Append-only protocol view. printlnasync is the entry point for non-UI threads. println and the
 * PrintWriter touch the document directly, so they must run on the SWT UI thread.
 */
public class ProtocolViewer extends TextViewer {

    /**
    * <code>mWriter</code> is the output writer
    */    
    private OutputWriter          mWriter;
    
    private PrintWriter _printWriter;
    
    /**
    * The <code>TextViewer</code>'s document.
    */
    private final Document       mDocument;
    
    private Composite _parent;
    
    private Color _errorColor;   

    private class ProtRunnable implements Runnable {
        String _text;
        boolean _color;
        
        public ProtRunnable(String text, boolean color) {
            _color = color;
            _text = text;
        }
        
        public void run() {
            print(_text, _color);
        }
    }
    
    private class OutputWriter extends Writer {
        
        public OutputWriter() {
        }
        
        public void write(char[] cbuf, int off, int len) throws IOException {
            String text = new String(cbuf, off, len);
            // Every write, including each print through the PrintWriter, is appended without error
            // colouring.
            print(text, false);
        }
        
        public void flush() throws IOException {
        }
        
        public void close() throws IOException {
        }
    }

    /**
     * Constructor sets the parent for the page
     * 
     * @param parent  the page's parent
     */
    public ProtocolViewer(Composite parent, int styles) {
	    super(parent, styles);
        _parent = parent;
        mDocument = new Document();
        mWriter = new OutputWriter();
        _printWriter = new PrintWriter(mWriter);
        _errorColor = new Color(null, 255, 0, 0);
        setDocument(mDocument);        
        getControl().addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                _errorColor.dispose();
            }
        });
    }

    /**
     * prints a line with the text on the viewer, check and add "\n" if necessary
     * if requested it is also printed as error (colored red in the viewer)
     * 
     * @param text one line
     * @param color is this an error?
     */
    public void println(String text, boolean color) {
        if (!text.endsWith("\n")){
            text = text + "\n";
        }
        print(text, color);
    }
    

    /**
     * prints the text on the viewer asynchronously in the UI thread
     * 
     * @param text one line
     * @param color is this an error?
     */
    public void printlnasync(String text, boolean color) {
        if (!text.endsWith("\n")){
            text = text + "\n";
        }
        // Queued on the UI thread; the caller returns before the text appears.
        Display.getDefault().asyncExec(new ProtRunnable(text, color) {});
    }
    
    /**
     * prints the text on the viewer
     * 
     * @param text
     * @param color
     */
    private void print(String text, boolean color) {
        try {
            //Gather the last line before appending (line 0 while the document is empty).
            int line = mDocument.getLineOfOffset(Math.max(mDocument.getLength() - 1, 0));
            mDocument.replace(mDocument.getLength(), 0, text);
            // Scrolls so that the line that was last before the append is at the top.
            setTopIndex(line);
            if (color){
                // The new text ends the document, so it starts at the new length minus its own
                // length.
                setTextColor(_errorColor, mDocument.getLength()-text.length(), text.length(), false);
            }
        }
        catch (BadLocationException e) {
        }
        
    }
    
    /**
     * Removes all text from the protocol viewer
     */
    public void clear() {
        try {
            mDocument.replace(0, mDocument.getLength(), "");
            int line = mDocument.getLineOfOffset(Math.max(mDocument.getLength() - 1, 0));
            setTopIndex(line);
        }
        catch (BadLocationException e) {
        }
    }
    
    
    public PrintWriter getPrintWriter() {
        return _printWriter;
    }
    
    /**
     * Any exception from the parent, such as a disposed widget, is reported as not visible.
     */
    public boolean isVisible() {
        try{
            return _parent.isVisible();
        } catch (Exception ex) {
            return false;
        }
    }
}
