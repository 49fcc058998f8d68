/*
 * Checked exception carrying a message, and optionally a cause or a caller-supplied code; getCode
 * returns null unless the two-string constructor set it.
 */
package nl.solsatia.apmagent.shared;

/**
 * Exception class for APMAgent 2.0 application
 *
 */
public class APMAgentException extends Exception {
	
	private String code;
	
	private static final long serialVersionUID = 1L;
	
	public APMAgentException( String message)
	{
		super(message);
	}
	
    public APMAgentException( String code, String message)
    {
        super(message);
        this.code = code;
    }

    public APMAgentException(String message, Throwable t) {
		super(message, t);
	}
	
	public String getCode()
	{
		return code;
	}
	
}
