package nl.solsatia.apmagent.logtool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.solsatia.apmagent.APMInstrumentationAgent;
import nl.solsatia.apmagent.command.PrivateCommandThread;
import nl.solsatia.apmagent.json.JSONArray;
import nl.solsatia.apmagent.json.JSONException;
import nl.solsatia.apmagent.json.JSONObject;
import nl.solsatia.apmagent.shared.APMAgentException;
import nl.solsatia.apmagent.shared.CommandStatus;
import nl.solsatia.apmagent.shared.CommandType;
import nl.solsatia.apmagent.shared.Level;
import nl.solsatia.apmagent.shared.Logger;
import nl.solsatia.apmagent.shared.SharedFunctions;
import nl.solsatia.org.apache.http.client.HttpClient;
import nl.solsatia.org.apache.http.client.config.RequestConfig;
import nl.solsatia.org.apache.http.client.methods.HttpPost;

/**
 * @class LogTool
 */
public final class LogTool {

	/**
	 * The lock objects are private instances, so no code outside this class can synchronize on
	 * them.
	 */
	private static final class Lock{};
	
	private static final Logger logger= new Logger(LogTool.class.getSimpleName());
	private static final Object runningLock = new Lock();
	private static final Object messageLock = new Lock();
	private static String createLogListURL ="/rest/createloglist"; 
	/**
	 * Read without a lock on the message path; volatile makes a stop visible to all threads at
	 * once.
	 */
	private static volatile boolean stopped = true; 
	private static volatile boolean paused = false; 
	private static volatile LogOptions logOptions=new LogOptions();   
 
	private static LogStatistics logStatistics = new LogStatistics();  
	private static volatile Date fixedDurationStart;
	/**
	 * Each deque holds batches waiting to be sent, oldest first. Access is guarded by messageLock.
	 */
	private static Deque<List<JSONObject>> messageListDeque = new LinkedList<List<JSONObject>>();
	private static Deque<Map<String,Level>> nodeMapDeque = new LinkedList<Map<String,Level>>();
 	
	// ============================================================================
	//
	// methods
	//
	// ============================================================================

	/**
	 * Default constructor
	 */
	private LogTool() {
	}

	/**
	 * start the log tool with the given options
	 *
	 * @param logOptions
	 * @return true if succesfull
	 */
	public static boolean start(LogOptions logOptions) {
		boolean result = false;
		
		// This unlocked check is a fast path. The re-check under runningLock keeps two concurrent
		// starts from both succeeding.
		if(!stopped) {
			logger.warn("Cannot start, because allready running!");
			return result;
		} 
		logStatistics.reset();  
		 
		synchronized(runningLock) {
			if(!stopped) return result;
			
			logger.info("Starting Log Tool with options "+logOptions);
			// The caller's object is stored by reference, so later changes to it affect the
			// running tool.
			LogTool.logOptions = logOptions;
			fixedDurationStart = new Date(); 
			setAllOutputLevels(logOptions.filteredNodes);
			// stopped is written last. A thread that reads stopped == false therefore also sees
			// the new options and start time.
			stopped = false;
			paused = false;
		}
		result = true;
		logger.info("Started LogTool"); 
		return result;
	}
 	
	/**
	 * Set all logging on agent side
	 * 
	 * @param filteredNodes log levels   
	 */
	private static void setAllOutputLevels(Map<String,Level>  filteredNodes) {
 	}

	/**
	 * Set log level for package logger
	 * 
	 * @param logNode package node name
	 * @param level logging level
	 * @return true if successfully setting log level
	 */
	public static boolean setOutputLevel(String logNode, Level level) {
		boolean result = false;
		// Only updates the map. It does not call addNode, so this change is not reported to the
		// server as a new node.
		if(stopped) {
			return result;
		} 
		
 		Level oldLevel = logOptions.filteredNodes.get(logNode);
 		if(oldLevel != null) {
 			if(!oldLevel.equals(level)) {
 				logger.info("Setting tool node "+logNode+" from level "+oldLevel.name()+" to "+ level.name());  
 			}
 		} else {
 			logger.info("Creating tool node "+logNode+" with level "+level.name());   
 		}
 			
 		
 		// Writes only when the node is new or its level changed. level must be non-null, because
 		// the log lines above call level.name().
 		if(oldLevel  ==null || (oldLevel != null && !oldLevel.equals(level)))  {
 			logOptions.filteredNodes.put(logNode, level);
 		}
 		
		result = true;
		return result;

	}

	/**
	 * shut down of log processor. 
	 *
	 * @return true if successful
	 */
	public static boolean stop() {
		boolean result = false;
		if(stopped) {
			logger.warn("Cannot stop, because not running!");
			return result;
		} 
		logger.info("Stopping...");
		synchronized(runningLock) {
			// Re-checked under the lock so two concurrent stops cannot both report success.
			if(stopped) return result;
			stopped = true;
		}
		result = true;
		logger.info("Stopped...");
		return result;
	}

	/**
	 * Is log tool running
	 * @return true is running
	 */
	public static boolean isRunning() {
		return !stopped;
	}

	/**
	 * get log options
	 * @return log options 
	 */
	public static LogOptions getLogOptions()   {
		return logOptions;
	}

	/**
	 * set log options
	 * @param logOptionsIn log options
	 */
	public static void setOptions(LogOptions logOptionsIn, boolean isInitial)  {
		synchronized(runningLock) {
			logger.info((isInitial ? "Resetting options after agent init " : "Setting options ")+logOptionsIn);
			// Replaces the options and restarts the fixed-duration clock whether or not the tool
			// is running.
			logOptions=logOptionsIn; 
			fixedDurationStart = new Date(); 
		}
	}

	/**
	 * set all node levels between 
	 * logOptions.fallBackLevel and tracelevel to 
	 * logOptions.fallBackLevel 
	 */
	private static void fallBackAllNodes() {
		if(stopped) return;
		 
		// Nodes below the fallback level are raised to it, and each change is queued through
		// addNode for the server. Writing to a ConcurrentHashMap while iterating its keySet does
		// not throw.
		for(String  node: logOptions.filteredNodes.keySet()) {
			Level level =logOptions.filteredNodes.get(node);
			if(level.compareTo(logOptions.fallBackLevel) < 0) {
				logger.info("Fallback log node "+node+" from level "+level.name()
						+" to fallback level "+logOptions.fallBackLevel.name());
				logOptions.filteredNodes.put(node, logOptions.fallBackLevel);
				addNode(node, logOptions.fallBackLevel);
 			}
		}

	}

	/**
	 * add log message to list if running and the level of the log node is matched.
	 * Update log statistics. 
	 *   
	 */
	public static void processMessage
	(String logMessage, String logNode,  
			Level logLevel, long logTime,
			JSONObject json
			) {
		if ( stopped || logMessage == null || logNode == null) {
			return;
		}
		
		// Lag is in milliseconds, measured from when the message was issued to now.
		long lag = System.currentTimeMillis() - logTime;
		if(paused) {
			// Pausing uses hysteresis. With maxLagDuration 1000, a lag of 1200 pauses, a lag of
			// 300 stays paused, and a lag of 40 resumes.
			if(lag < 50) {
				logger.warn("Continuing log tool fall back check after procesing delay of "+lag+" (ms).");
				paused = false;
			}
		} 
		
		// Acts only on the transition into paused, so one lag spike triggers a single stop or
		// fallback, not one per message.
		if(!paused && lag > logOptions.maxLagDuration) {
			logger.warn("Paused log tool fall back check due to procesing delay of "+lag+" (ms).");
			paused = true;
			if(logOptions.stopOnMaxLag) {
				logger.info("Stop on max processing delay");
				LogTool.stop();
				PrivateCommandThread.commandResult(
						null, 
						CommandType.LOGS_STOP, 
						CommandStatus.FINISHED, 
						"Stop on max processing delay");
			} else {
				logger.info("Fall back on max processing delay");
				fallBackAllNodes();
			}
		} 
		
		// 0 disables the limit. With 60000, the first message more than 60 s after start or
		// setOptions stops the tool.
		if(logOptions.fixedDuration > 0) {
			Date now = new Date();
			if(now.getTime()-fixedDurationStart.getTime() > logOptions.fixedDuration) {
				logger.info("Logging stopped at fixedDuration of "+logOptions.fixedDuration+" (ms).");
				LogTool.stop();
				PrivateCommandThread.commandResult(
						null, 
						CommandType.LOGS_STOP, 
						CommandStatus.FINISHED, 
						"Logging stopped at fixedDuration of "+logOptions.fixedDuration+" (ms).");
 				return;
			}
		}
		
		// stop() above or a stop on another thread may have set this flag, so the message is
		// dropped.
		if(stopped) return;
		
		long startTime =  System.nanoTime(); 
		try {
			// Unseen nodes get the default level and are queued as new nodes for the server.
			if (!logOptions.filteredNodes.containsKey(logNode)) {
				logOptions.filteredNodes.put(logNode,  logOptions.defaultLevel);
				addNode(logNode, logOptions.defaultLevel);
			} 
	 		 
			// The message is kept when its level compares at or above the node's configured level.
			if(logOptions.filteredNodes.get(logNode).compareTo(logLevel) <= 0) {  
	 			addMessage(json);
	 		}
		} catch(Exception e) {
			// do nothing
		}
		// Exceptions are swallowed above, so processing never throws into the logging caller, and
		// statistics are still updated.
		long deltaTime =  System.nanoTime()- startTime; 
		//messageDuration in nanoseconds
		logStatistics.update(lag, deltaTime);
 	}

 	/**
 	 * Put log message in message queue
 	 * @param logMessage log message
 	 * @param logNode class of calling logger
 	 * @param logLevel log level
 	 * @param logTime timestamp when message was logged
 	 * @param stackTrace stack trace message
 	 * @throws JSONException
 	 */
 	public static void insertLogMessage(String logMessage, String logNode, 
 			Level logLevel, long logTime, String stackTrace) throws JSONException {
		// Unlike processMessage, this runs whether or not the tool is started.
		if (!logOptions.filteredNodes.containsKey(logNode)) {
			logOptions.filteredNodes.put(logNode,  logOptions.defaultLevel);
			addNode(logNode, logOptions.defaultLevel);
		} 
		if(logOptions.filteredNodes.get(logNode).compareTo(logLevel) <= 0) {  
	 		JSONObject json = new JSONObject(); 
				json.put("Message", logMessage);
				json.put("Node", logNode);
				json.put("Level", logLevel.name());
				json.put("Timestampmillis", logTime); 
				if(stackTrace != null) {
					json.put("Cause", stackTrace);
				}
	 		addMessage(json);
	 	}
 	}

 	/**
 	 * add filtered log messages 
 	 * to the log message list 
 	 * @param json  log message
 	 */
 	private static void addMessage(JSONObject json) {
 		synchronized(messageLock) {
	 		// Messages go into the newest batch, and a new batch is created when the deque is
	 		// empty.
	 		List<JSONObject> messageList = messageListDeque.peekLast();
	 		if(messageList == null) {
	 			messageList = new ArrayList<JSONObject>();
	 			messageListDeque.addLast(messageList);
	 		}
 			messageList.add(json);
 		}
 	} 

 	/**
 	 * add a new or changed log node with its level
 	 * to the log node map
 	 * @param node  log node name
 	 * @param level log level
 	 */
  	private static void addNode(String node, Level level) {
 		synchronized(messageLock) {
	 		Map<String,Level> nodeMap = nodeMapDeque.peekLast();
	 		if(nodeMap == null) {
	 			nodeMap = new HashMap<String,Level>();
	 			nodeMapDeque.addLast(nodeMap);
	 		}
	 		nodeMap.put(node, level);
 		}
 	} 
 	
 	/**
 	 * Create log list from values in messages and node argument
 	 * @param messages values to be send to server
 	 * @param nodes node names that are new 
 	 * @return json object that can be send to server
 	 * @throws JSONException
 	 */
 	private static JSONObject createLogList(List<JSONObject> messages, Map<String,Level> nodes) throws JSONException{
		JSONObject result = new JSONObject();
		result.put("Timestamp", SharedFunctions.getTimestamp());
		result.put("AgentId", PrivateCommandThread.getAgentId());
		int i = 0;
		if (messages != null && messages.size()> 0) {
			JSONArray messageArray = new JSONArray();
			result.put("Messages",  messageArray); 
			for(JSONObject json : messages) {
				messageArray.put(i++, json); 
			}
		}
		if (nodes != null && nodes.size()>0) {
			JSONArray nodeArray = new JSONArray();
			result.put("NewNodes",  nodeArray); 
			i = 0;
			for(String node: nodes.keySet()) {
				JSONObject jsonNode = new JSONObject(); 
				jsonNode.put("Node", node);
				jsonNode.put("Level", nodes.get(node).name());
				nodeArray.put(i++, jsonNode); 
			}
		}
		return result;
 	}  
 	
	/**
	 * @param httpClient the httpClient
	 * @param compress the compressed
	 * @throws APMAgentException
	 */
	public static void sendLogList(HttpClient httpClient, boolean compress) throws APMAgentException {
		List<JSONObject> copyMessageList = null;
		Map<String,Level> copyNodeMap = null;

		JSONObject json = null;
		try {
			synchronized(messageLock) {
				// Takes the oldest batch and leaves an empty one in place, so new messages collect
				// apart from the batch being sent.
				copyMessageList = messageListDeque.pollFirst();
		 		if(messageListDeque.isEmpty()) {
		 			List<JSONObject> messageList = new ArrayList<JSONObject>();
		 			messageListDeque.addLast(messageList);
		 		}
			}
			// This is a separate lock block, so a message and a node added between the two blocks
			// can go out in different sends.
			synchronized(messageLock) {
				copyNodeMap = nodeMapDeque.pollFirst();
		 		if(nodeMapDeque.isEmpty()) {
		 			Map<String,Level> nodeMap = new HashMap<String,Level>();
		 			nodeMapDeque.addLast(nodeMap);
		 		} 
			}
			
			// If both are empty, no request is made.
			if ((copyMessageList == null || copyMessageList.size()<= 0) 
					&& (copyNodeMap == null || copyNodeMap.size()<= 0)) return;
					
			json=createLogList(copyMessageList, copyNodeMap);
			RequestConfig rc= APMInstrumentationAgent.getRequestConfigLong(4);
			HttpPost httppost = SharedFunctions.getHttpPost(
					rc, 
					PrivateCommandThread.getManagerURL()+ createLogListURL,
					json.toString(), 
					compress
					);
			String sessionId= PrivateCommandThread.getSessionId();
			// The session id goes in a cookie header, not the body.
			httppost.addHeader("Cookie","MXID_ENABLED=true; originURI=; XASSESSIONID="+sessionId);

			
			SharedFunctions.doRequest(httpClient, httppost); 
		} catch (IOException | JSONException e){
			logger.logLow(Level.ERROR,
					"Error sending log list " + e.getMessage()   +"\n"
							+  (json != null ? json.toString() : ""), 
							e);

			// Failed batches go back to the front, so the next call retries them before newer
			// data. Empty batches are dropped.
			synchronized(messageLock) {
				if (copyMessageList != null && copyMessageList.size()> 0) {
					messageListDeque.addFirst(copyMessageList);
				} 
				if (copyNodeMap != null && copyNodeMap.size()>0) {
					nodeMapDeque.addFirst(copyNodeMap);
				}
			}
			
			// Only IOException and JSONException are caught here and rethrown with the original
			// class name and message.
			throw new APMAgentException(
					e.getClass().getName(),
					e.getMessage()
					) ;
		}

	}
}
