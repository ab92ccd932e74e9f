/*
 * Answers client name lookups in two ways: the two connection factory names are served locally
 * from the environment, and any other name costs one socket round trip to the server, whose reply
 * bytes are turned back into an object by Java deserialization under a class filter. The
 * environment is copied once on construction, and changes made through addToEnvironment apply to
 * later lookups. Each method that would change or list bindings throws
 * OperationNotSupportedException.
 */
package com.sap.sdb.msgServer.jndi;

import com.sap.sdb.msgServer.client.ConnectionFactoryImpl;
import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.SendStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * The read-only naming context of a client. "jms.QueueConnectionFactory" and
 * "jms.TopicConnectionFactory" are factories carrying this context's environment; every other
 * name is looked up at the server's JNDI service (jndi.host, jndi.port; SSL when jms.ssl is 1).
 */
class JndiContext implements Context {

    /**
     * Private copy of the caller's table; never null after construction.
     */
    private Hashtable myEnvironment;

    JndiContext(Hashtable environment) {
        // A null environment gives an empty table, so a server lookup then fails on the missing
        // jndi.port and is reported as a NamingException.
        myEnvironment = (environment == null) ? new Hashtable() : (Hashtable) environment.clone();
    }

    public Object lookup(String name) throws NamingException {
        // The factory names are compared exactly and never go to the server; a null name throws
        // NullPointerException here, outside the try.
        if (name.equals("jms.QueueConnectionFactory")) {
            return new ConnectionFactoryImpl(myEnvironment, true);
        }
        if (name.equals("jms.TopicConnectionFactory")) {
            return new ConnectionFactoryImpl(myEnvironment, false);
        }
        byte[] content;
        try {
            content = lookupAtServer(name);
            // A null array is the server's answer for an unbound name and falls through to
            // NameNotFoundException below.
            if (content != null) {
                // The filter admits classes of the client package and of the java.base module and
                // rejects any other class; it has to be set before readObject, the first object
                // read.
                ObjectInputStream objectStream = new ObjectInputStream(new ByteArrayInputStream(content));
                // the server binds the client's destinations only (AdminAgent)
                objectStream.setObjectInputFilter(
                    ObjectInputFilter.Config.createFilter("com.sap.sdb.msgServer.client.*;java.base/*;!*"));
                return objectStream.readObject();
            }
        } catch (Exception ex) {
            // Any failure, from socket I/O, a bad jndi.port, a class the filter rejects or
            // deserialization, becomes a NamingException with the original as root cause.
            NamingException namingEx = new NamingException("JNDI lookup of " + name + " failed: " + ex);
            namingEx.setRootCause(ex);
            throw namingEx;
        }
        // Thrown outside the try, so it reaches the caller as NameNotFoundException rather than
        // wrapped.
        throw new NameNotFoundException(name + " not bound");
    }

    /**
     * Opens a fresh connection for each name, writes the name, flushes and reads one byte array
     * back; the socket is closed in every case, so nothing is reused between lookups.
     */
    private byte[] lookupAtServer(String name) throws IOException {
        String host = (String) myEnvironment.get("jndi.host");
        // Surrounding spaces are trimmed, so " 7200 " gives 7200, while a missing key or a
        // non-number throws.
        int port = Integer.parseInt(((String) myEnvironment.get("jndi.port")).trim());
        String ssl = (String) myEnvironment.get("jms.ssl");
        // Only exactly "1" after trimming chooses SSL through the default SSLSocketFactory; "0",
        // "yes" or no key give a plain socket.
        Socket socket = (ssl != null && ssl.trim().equals("1"))
            ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
        try {
            SendStream out = new SendStream(socket.getOutputStream());
            out.writeString(name);
            // Without the flush, a buffered name might not leave the client and the read below
            // would wait for a reply that never comes.
            out.flush();
            return new ReceiveStream(socket.getInputStream()).readByteArray();
        } finally {
            socket.close();
        }
    }

    public Object lookup(Name name) throws NamingException {
        // The Name is flattened with toString, so all its components reach the server as one
        // string.
        return lookup(name.toString());
    }

    public Hashtable getEnvironment() throws NamingException {
        // Returns a copy, so changes to it leave this context unchanged.
        return (Hashtable) myEnvironment.clone();
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // Changes this context's own table, seen by later lookups; returns the previous value or
        // null.
        return myEnvironment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return myEnvironment.remove(propName);
    }

    /**
     * No connection is held between lookups, so there is nothing to release.
     */
    public void close() throws NamingException {
    }

    public String getNameInNamespace() throws NamingException {
        return "";
    }

    public String composeName(String name, String prefix) throws NamingException {
        // Joins with a dot: prefix "jms" and name "queue.orders" give "jms.queue.orders"; an empty
        // prefix returns the name unchanged, and a null prefix throws NullPointerException.
        return (prefix.length() == 0) ? name : prefix + "." + name;
    }

    /**
     * Bindings are made by the server only, when destinations are created.
     */
    private NamingException notSupported() {
        // Returns rather than throws, so each caller writes "throw notSupported()" and the
        // compiler sees that the method ends there.
        return new OperationNotSupportedException("The message server's naming context is read-only");
    }

    public void bind(Name name, Object obj) throws NamingException { throw notSupported(); }
    public void bind(String name, Object obj) throws NamingException { throw notSupported(); }
    public void rebind(Name name, Object obj) throws NamingException { throw notSupported(); }
    public void rebind(String name, Object obj) throws NamingException { throw notSupported(); }
    public void unbind(Name name) throws NamingException { throw notSupported(); }
    public void unbind(String name) throws NamingException { throw notSupported(); }
    public void rename(Name oldName, Name newName) throws NamingException { throw notSupported(); }
    public void rename(String oldName, String newName) throws NamingException { throw notSupported(); }
    public NamingEnumeration list(Name name) throws NamingException { throw notSupported(); }
    public NamingEnumeration list(String name) throws NamingException { throw notSupported(); }
    public NamingEnumeration listBindings(Name name) throws NamingException { throw notSupported(); }
    public NamingEnumeration listBindings(String name) throws NamingException { throw notSupported(); }
    public void destroySubcontext(Name name) throws NamingException { throw notSupported(); }
    public void destroySubcontext(String name) throws NamingException { throw notSupported(); }
    public Context createSubcontext(Name name) throws NamingException { throw notSupported(); }
    public Context createSubcontext(String name) throws NamingException { throw notSupported(); }
    public Object lookupLink(Name name) throws NamingException { throw notSupported(); }
    public Object lookupLink(String name) throws NamingException { throw notSupported(); }
    public NameParser getNameParser(Name name) throws NamingException { throw notSupported(); }
    public NameParser getNameParser(String name) throws NamingException { throw notSupported(); }
    /**
     * Unlike the String form above, the Name form of composeName is not supported.
     */
    public Name composeName(Name name, Name prefix) throws NamingException { throw notSupported(); }
}
