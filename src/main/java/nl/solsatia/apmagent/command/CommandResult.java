/*
 * Immutable record of one command outcome, set once in the constructor and read through public
 * final fields when batches are serialized for the manager.
 */
package nl.solsatia.apmagent.command;

import java.util.Date;

import nl.solsatia.apmagent.shared.CommandStatus;
import nl.solsatia.apmagent.shared.CommandType;

public class CommandResult {

	public final CommandStatus status; 
	public final CommandType type; 
	public final Long id;
	public final String message;
	public final Date date;

	public CommandResult(Long _id, CommandType _type, Date _date, CommandStatus _status, String _message) {
		message = _message;
		id = _id;
		status = _status;
		date = _date;
		type = _type;
	}
}
