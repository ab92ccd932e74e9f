package com.sap.sdb.msgServer.jndi;

import com.sap.sdb.msgServer.Server;
import com.sap.sdb.msgServer.database.DBConnectionPool;
import com.sap.sdb.msgServer.database.DeliveryPreparedStmt;
import com.sap.sdb.msgServer.database.UserConnection;
import com.sap.sdb.msgServer.service.Service;
import com.sap.sdb.msgServer.service.ServiceException;
import com.sap.sdb.msgServer.util.ReceiveStream;
import com.sap.sdb.msgServer.util.SendReceiveStreamConstants;
import com.sap.sdb.msgServer.util.SendStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * The JNDI service of the message server: the names of the queues and topics ("jms.queue.name",
 * "jms.topic.name"), bound when a destination is created and unbound when it is dropped. The
 * bindings are kept in the store, as serialized objects in the table jndi_lookup.
 * <P>
 * A client (JndiFactory) sends a name as a String of the stream format and gets back the
 * serialized object as a byte array, or the null array for a name that is not bound; one
 * connection may ask for any number of names.
 */
public class JndiService extends Service {

    public JndiService(Server server) throws ServiceException {
        super(server, "JndiService");
    }

    public void open(Hashtable global_commandline_options) throws ServiceException {
    }

    public void close() throws ServiceException {
    }

    public void serve(InputStream inputStream, OutputStream outputStream) throws IOException {
        ReceiveStream in = new ReceiveStream(inputStream);
        SendStream out = new SendStream(outputStream, SendReceiveStreamConstants.STREAM_BUFFER_SIZE);
        try {
            while (true) {
                out.writeByteArray(lookup(in.readString()));
                out.flush();
            }
        } catch (EOFException ex) {
            // the client has all it asked for
        }
    }

    /**
     * @return the serialized object bound to the name, null if there is none
     */
    private static byte[] lookup(String name) {
        UserConnection connection = null;
        try {
            connection = DBConnectionPool.useConnection();
            DeliveryPreparedStmt stmt = connection.getAvailablePreparedStmt(2);
            stmt.setString(1, name);
            ResultSet result = stmt.executeQuery();
            byte[] content = result.next() ? result.getBytes(2) : null;
            result.close();
            connection.commit();
            return content;
        } catch (SQLException ex) {
            Server.log("JNDI lookup of " + name + " failed: " + ex);
            return null;
        } finally {
            DBConnectionPool.returnConnection(connection);
        }
    }

    /**
     * Binds the name to the object, replacing an earlier binding.
     */
    public static void rebind(String name, Object object) throws NamingException {
        UserConnection connection = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(bytes);
            objectStream.writeObject(object);
            objectStream.close();

            connection = DBConnectionPool.useConnection();
            DeliveryPreparedStmt stmt = connection.getAvailablePreparedStmt(1);
            stmt.setBytes(1, bytes.toByteArray());
            stmt.setString(2, name);
            if (stmt.executeUpdate() < 1) {
                stmt = connection.getAvailablePreparedStmt(0);
                stmt.setString(1, name);
                stmt.setBytes(2, bytes.toByteArray());
                stmt.executeUpdate();
            }
            connection.commit();
        } catch (Exception ex) {
            throw namingException("rebind", name, ex);
        } finally {
            DBConnectionPool.returnConnection(connection);
        }
    }

    public static void unbind(String name) throws NamingException {
        UserConnection connection = null;
        try {
            connection = DBConnectionPool.useConnection();
            DeliveryPreparedStmt stmt = connection.getAvailablePreparedStmt(3);
            stmt.setString(1, name);
            stmt.executeUpdate();
            connection.commit();
        } catch (SQLException ex) {
            throw namingException("unbind", name, ex);
        } finally {
            DBConnectionPool.returnConnection(connection);
        }
    }

    private static NamingException namingException(String action, String name, Exception ex) {
        NamingException namingEx = new NamingException("JNDI " + action + " of " + name + " failed: " + ex);
        namingEx.setRootCause(ex);
        return namingEx;
    }
}
