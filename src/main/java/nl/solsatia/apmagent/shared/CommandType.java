/*
 * Two command kinds for starting and stopping logs, each with a display caption.
 */
package nl.solsatia.apmagent.shared;

public enum CommandType 
{

	LOGS_START		( "Logs_Start" ), 
	LOGS_STOP			( "Logs_Stop" );
	
	private String caption;

	public String getCaption()
	{
		return caption;
	}
	
	/**
	 * Looks up by constant name ignoring case, e.g. "logs_stop" gives LOGS_STOP; anything else,
	 * null included, gives null.
	 */
	public CommandType fromString( String commandTypeStr )
	{
		for( CommandType commandType : CommandType.values() )
		{
			if( commandType.name().equalsIgnoreCase(commandTypeStr) )
			{
				return commandType;
			}
		}
		
		return null;
	}
	
	CommandType( String commandTypeStr )
	{
		caption = commandTypeStr;
	}
	
}
