package com.vellanix.thread;

import javax.mail.Message;
import javax.mail.Part;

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
		this.part = part;
		// A whole message is a part too; a body part leaves message for the caller to set.
		if (part instanceof Message)
			message = (Message)part;
		mstrName = part.getFileName();
		mstrDescription = part.getDescription();
		mstrContentType = part.getContentType();
		if (part.isMimeType("text/*"))
			mstrTextContent = (String)part.getContent();
		miSize = part.getSize();
	}
	
}
