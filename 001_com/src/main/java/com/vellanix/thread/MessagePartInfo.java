package com.vellanix.thread;

import unnamed.Message;
import unnamed.Part;

/**
 * Holds one mail part together with its parent message and the name, description, content type,
 * text content and size read from it. All fields are public and can be changed without any checks.
 */
public class MessagePartInfo {
	
	public Message message;
	public Part part;
    public String mstrName, mstrDescription, mstrContentType, mstrTextContent;
    public int miSize;
	
	public MessagePartInfo(Part part) throws Exception {
        throw new Error("Unresolved compilation problems: \n\tThe import javax.mail cannot be resolved\n\tMessage cannot be resolved to a type\n\tPart cannot be resolved to a type\n\tPart cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tPart cannot be resolved to a type\n");
	}
	
}
