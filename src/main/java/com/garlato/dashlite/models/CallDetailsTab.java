/*
 * Plain holder tying a contact's name to its contact id and resident id, set field by field
 * through setters.
 */
package com.garlato.dashlite.models;

public class CallDetailsTab {
	public String contactName;
	public String contactId;
	public String residentid;
	
	public void setContactName(String contactName){
		this.contactName = contactName;
	}
	
	public void setCID( String contactId ){
		this.contactId = contactId;
	}
	
	public void setResidentId( String residentid ){
		this.residentid = residentid;
	}

	public CallDetailsTab() {
		super();
	}
}
