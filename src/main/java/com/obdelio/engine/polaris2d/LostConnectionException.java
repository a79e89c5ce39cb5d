/*
 * Checked IOException subclass with no state of its own; both constructors only forward to
 * IOException.
 */
package com.obdelio.engine.polaris2d;

import java.io.IOException;

public class LostConnectionException extends IOException{

	private static final long serialVersionUID = -5925268856447521597L;

	public LostConnectionException()
	{
		super();
	}
	
	public LostConnectionException(String msg)
	{
		super(msg);
	}
}
