package com.vellanix.ddtp;

import com.vellanix.util.AuthenticateInterface;
import com.vellanix.util.LogInterface;

import java.util.Vector;

public class ServletProcessor implements ProcessorStorage {
	protected ServletServer server = null;
	protected DDTP request = null;
	protected DDTP response = new DDTP();
	protected AuthenticateInterface authenticator = null;
	protected LogInterface log = null;

	// "mnu" + simple class name without a trailing "Bean"
	protected String getModuleName() {
		String strClass = this.getClass().getName();
		int iIndex = strClass.lastIndexOf('.');
		if (iIndex >= 0) {
			strClass = strClass.substring(iIndex + 1, strClass.length());
		}
		if (strClass.endsWith("Bean")) {
			strClass = strClass.substring(0, strClass.length() - 4);
		}
		return "mnu" + strClass;
	}
	//get response to the request
	public DDTP getResponse() {
		return response;
	}
	//set request 
	public void setRequest(DDTP request) {

		this.request = request;
	}
	//set server object to call
	public void setCaller(Object objCaller) {
		// The caller must be a ServletServer, or a ClassCastException is thrown.
		server = (ServletServer)objCaller;
	}
	//prepare request
	public void prepareProcess() throws Exception {
	}

	//request processed is completed
	public void processCompleted() {

	}

	//request processed is failed
	public void processFailed() {

	}
	//get parameter value list from the request
	public Vector getParameter() {
		// Throws NullPointerException if setRequest has not been called.
		return request.getValueList();
	}
	//get parameter value list from iStartIndex index of the request
	public Vector getParameter(int iStartIndex) {
		return request.getValueList(iStartIndex);
	}
	//get parameter value list from iStartIndex to iEndIndex of the request
	public Vector getParameter(int iStartIndex, int iEndIndex) {
		return request.getValueList(iStartIndex, iEndIndex);
	}

}
