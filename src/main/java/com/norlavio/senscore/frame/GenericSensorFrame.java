/*
 * Adds nothing beyond a ready flag; construction only passes the source id and encryption key to
 * SensLinkFrame.
 */
package com.norlavio.senscore.frame;

public final class GenericSensorFrame extends SensLinkFrame
{ 
	protected static boolean    ready        = true;


	public GenericSensorFrame( String srcId, 
							   String encryptionKey )
	{
		super( srcId, encryptionKey);
	}


} // class
