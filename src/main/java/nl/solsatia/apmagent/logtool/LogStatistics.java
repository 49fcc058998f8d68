package nl.solsatia.apmagent.logtool;

/**
 * @class LogStatistics
 */
public  class LogStatistics {
	// ============================================================================
	//
	// data
	//
	// ============================================================================
	public volatile long  messageCounter = 0;
	/**
	 * The fields are volatile for unlocked readers. Writes go through the synchronized methods, so
	 * the counter and the total stay consistent with each other.
	 */
	public volatile long  maxMessageDuration = 0;
	public volatile long  totalMessageDuration = 0;
	public volatile long  lastLag = 0;


	// ============================================================================
	//
	// methods
	//
	// ============================================================================

	/**
	 * Default constructor
	 */
	public LogStatistics() {
	}

	/**
	 * reset data
	 */
	public  synchronized void reset() {
		messageCounter = 0;
		totalMessageDuration = 0;
		maxMessageDuration = 0;
		lastLag = 0;
	}

	/**
	 * update data
	 * @param lastLag the delta between the time the log message was issued and 
	 * decision to log it.
	 * @param messageDuration the time in nano seconds used to handle the message.
	 */
	public  synchronized void update(long lastLag, long messageDuration) {
		// lastLag is overwritten, not summed. Average duration is totalMessageDuration /
		// messageCounter: messages of 2000, 4000 and 6000 ns give 12000 / 3 = 4000 ns.
		this.lastLag = lastLag;
		this.messageCounter += 1;
		this.totalMessageDuration += messageDuration;
		if(messageDuration > this.maxMessageDuration) {
			this.maxMessageDuration  = messageDuration;
		}
	}

}
