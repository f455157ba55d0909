/*
 * Plain holder for a contact name and its pte_status value, filled through setters or directly
 * through the public fields.
 */
package com.garlato.dashlite.models;

public class CallDetailsList {
	public String contactName;
	public String pte_status;
	public String pte_status_val;
	
	public CallDetailsList()
	{
		super();
	}

	public void setContactName( String contactName ){
		this.contactName = contactName;
	}

	public void setPtestatus( String  pte_status ){
		this.pte_status = pte_status;
	}

	public void setPteStatusVal( String pte_status_val ){
		this.pte_status_val = pte_status_val;
	}
}
