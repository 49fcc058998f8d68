package nl.solsatia.apmagent.shared;

public enum CommandStatus 
{

	ACCEPTED		( new String ( "Accepted" 	) ), 
	STARTED			( new String ( "Started" 	) ),
	FINISHED 			( new String ( "Finished" 		) ),
	ERROR				( new String ( "Error"	) ), 
	UPDATE				( new String ( "Update"	) );
	
	private String caption;

	public String getCaption()
	{
		return caption;
	}
	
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
