/*
 * Service failure whose message names the service, as in "Service <AdminService>: detail". The
 * name comes from a Service or is given as plain text.
 */
package com.sap.sdb.msgServer.service;

import com.sap.sdb.msgServer.util.ServerException;

public class ServiceException extends ServerException {

	public ServiceException(Service service, String detail) {
		super ("Service <" + service.getName() + ">: " + detail);
	}

	public ServiceException(String name, String detail) {
		super ("Service <" + name + ">: " + detail);
	}
}
