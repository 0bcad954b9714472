/*
 * Callback contract through which a server request reports PIN success with identity details,
 * email success, or a failure message.
 */
package com.obberex.digitalid.webServices;

public interface ServerResponseDelegate {

	public void connectionSuccessPin(String name, String orgId, String sNumber, String photoUri);
	
	public void connectionSuccessEmail();
	
	public void connectionFailed(String message);
}
