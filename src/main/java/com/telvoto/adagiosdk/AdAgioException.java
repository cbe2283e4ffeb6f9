/*
 * Checked exception of the SDK that carries only a message.
 */
package com.telvoto.adagiosdk;

public class AdAgioException extends Exception {

	private static final long serialVersionUID = 1L;

	public AdAgioException(String message) {
		super(message);
	}
}
