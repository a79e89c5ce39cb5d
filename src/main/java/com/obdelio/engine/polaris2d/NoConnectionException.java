/*
 * Checked IOException subclass with no extra state; both constructors pass straight to
 * IOException.
 */
package com.obdelio.engine.polaris2d;

import java.io.IOException;

public class NoConnectionException extends IOException {

	private static final long serialVersionUID = 7510593001901487390L;

	public NoConnectionException()
	{
		super();
	}
	
	public NoConnectionException(String msg)
	{
		super(msg);
	}
}
