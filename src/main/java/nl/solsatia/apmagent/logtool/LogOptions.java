/*
 * Holds the settings LogTool reads while filtering log messages: default and fallback levels, a
 * fixed run time, a lag limit and a level per node. fromJson overwrites only the keys present in
 * the object, and toJson writes all of them under the same keys, so its output read back restores
 * the same values. validate clamps out-of-range values, and neither JSON method calls it.
 */
package nl.solsatia.apmagent.logtool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.solsatia.apmagent.json.JSONArray;
import nl.solsatia.apmagent.json.JSONException;
import nl.solsatia.apmagent.json.JSONObject;
import nl.solsatia.apmagent.shared.Level;

/**
 * @class LogOptions
 */
public  class LogOptions {
	// ============================================================================
	//
	// data
	//
	// ============================================================================
	public volatile Level  defaultLevel = Level.INFO; 
	public volatile boolean  stopOnMaxLag=false; 
	public volatile Level  fallBackLevel=Level.INFO;
	public volatile long  fixedDuration = 0;
	public volatile long  maxLagDuration = 0;
	/**
	 * Minimum level per node; LogTool adds unseen nodes at defaultLevel and accepts a message when
	 * this entry compares at or below the message level.
	 */
	public Map<String,Level> filteredNodes = new ConcurrentHashMap<String,Level>(128) ;

	// ============================================================================
	//
	// methods
	//
	// ============================================================================

	/**
	 * Default constructor
	 */
	public LogOptions() {
	}

	/**
	 * valide data
	 */
	public void validate() {
		// Null levels become NONE so that toJson's name() calls and LogTool's compareTo calls get
		// a value.
		if(defaultLevel == null) defaultLevel = Level.NONE;
		if(fallBackLevel == null) fallBackLevel = Level.NONE;
		// A negative value becomes 0, which LogTool treats as no time limit.
		if(fixedDuration < 0) fixedDuration = 0;
		// Anything under 1000, including the default 0, becomes 1000; LogTool pauses its checks
		// when a message's lag in milliseconds exceeds it.
		if(maxLagDuration < 1000) maxLagDuration = 1000;

	}

	/**
	 * return as string
	 * @return string
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LogOptions [defaultLevel=");
		sb.append(defaultLevel);
		sb.append(", stopOnMaxLag=");
		sb.append(stopOnMaxLag);
		sb.append(", fallBackLevel=");
		sb.append(fallBackLevel);
		sb.append(", fixedDuration=");
		sb.append(fixedDuration);
		sb.append(", maxLagDuration=");
		sb.append(maxLagDuration);
		sb.append(", filteredNodes=[");
		sb.append("\n");
		sb.append(filteredNodes);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * construct from json
	 * @param json command arguments
	 * @throws JSONException
	 */
	public void fromJson(JSONObject json)  throws JSONException {
		if(json.has("DefaultLevel")) 
			defaultLevel = Level.valueOf(json.getString("DefaultLevel"));
		if(json.has("FallBackLevel")) 
			fallBackLevel = Level.valueOf(json.getString("FallBackLevel"));
		if(json.has("FixedDuration")) 
			fixedDuration = json.getLong("FixedDuration");
		if(json.has("MaxLagDuration")) 
			maxLagDuration = json.getLong("MaxLagDuration");
		if(json.has("StopOnMaxLag")) 
			stopOnMaxLag = json.getBoolean("StopOnMaxLag");

		if(json.has("Nodes")) {
			// Nodes replaces the map rather than merging, so an empty array clears every node
			// level.
			filteredNodes.clear();
			JSONArray jsonNodes =  json.getJSONArray("Nodes");
			for(int i =0; i < jsonNodes.length(); i++) {
				JSONObject node = jsonNodes.getJSONObject(i);
				String name = node.getString("Node");
				// An unknown name makes valueOf throw IllegalArgumentException, and the settings
				// and nodes read before it stay applied.
				Level level = Level.valueOf(node.getString("Level"));
				filteredNodes.put(name, level);
			}
		}
	}

	/**
	 * return as json
	 * @return json representation of LogOptions
	 * @throws JSONException
	 */
	public JSONObject toJson()  throws JSONException {
		JSONObject json = new JSONObject();
		json.put("DefaultLevel", defaultLevel.name());
		json.put("FallBackLevel", fallBackLevel.name());
		json.put("FixedDuration", fixedDuration);
		json.put("MaxLagDuration", maxLagDuration);
		json.put("StopOnMaxLag", stopOnMaxLag);


		JSONArray jsonNodes = new JSONArray();
		int i =0;
		// Map iteration order is unspecified, so the order of the Nodes array may differ from the
		// order in which nodes were added.
		for(Map.Entry<String, Level> entry : filteredNodes.entrySet()) {
			JSONObject node = new JSONObject();
			node.put("Node", entry.getKey());
			node.put("Level", entry.getValue().name());
			jsonNodes.put(i++, node);
		}
		json.put("Nodes", jsonNodes);

		return json;
	}

}
