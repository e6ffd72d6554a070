/*
 * Receives SmsSender's outcome for a message, once for sending and once for delivery.
 */
package org.apache.common;

public interface SMSCallBack {

	public void finshed(boolean status, boolean delivered, String number);
}
