/*
 * Callback that receives a newly obtained push registration id.
 */
package com.igaworks.liveops.pushservice;

public interface RegistrationIdListener {
	public void onRegistrationIdReceived(String registrationId);
}
