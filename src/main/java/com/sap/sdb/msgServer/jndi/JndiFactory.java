package com.sap.sdb.msgServer.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The initial context factory of message server clients (java.naming.factory.initial). Its context
 * knows the connection factories itself and asks the server's JNDI service on jndi.host:jndi.port
 * for the queues and topics.
 */
public class JndiFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable environment) throws NamingException {
        return new JndiContext(environment);
    }
}
