/*
 * Fixed set of command states, each paired with a display caption.
 */
package nl.solsatia.apmagent.shared;

public enum CommandStatus 
{

	ACCEPTED		( "Accepted" ), 
	STARTED			( "Started" ),
	FINISHED 			( "Finished" ),
	ERROR				( "Error" ), 
	UPDATE				( "Update" );
	
	private String caption;

	public String getCaption()
	{
		return caption;
	}
	
	/**
	 * Matches the constant name ignoring case, not the caption, so "started" gives STARTED;
	 * unknown or null input returns null.
	 */
	public CommandStatus fromString( String statusStr )
	{
		for( CommandStatus status : CommandStatus.values() )
		{
			if( status.name().equalsIgnoreCase(statusStr) )
			{
				return status;
			}
		}
		
		return null;
	}
	
	CommandStatus( String statusStr )
	{
		caption = statusStr;
	}
	
}
