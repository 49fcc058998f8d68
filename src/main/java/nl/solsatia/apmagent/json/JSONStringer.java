package nl.solsatia.apmagent.json;

import java.io.StringWriter;

/**
 * JSONStringer provides a quick and convenient way of producing JSON text.
 * Each instance of JSONStringer can produce one JSON text.
 * A JSONStringer instance provides a <code>value</code> method for appending
 * values to the text, and a <code>key</code> method for adding keys 
 * before values in objects. 
 * There are <code>array</code> and <code>endArray</code> methods that make 
 * and bound array values, and <code>object</code> and <code>endObject</code> 
 * methods which make and bound object values. All of these methods 
 * return the JSONWriter instance, permitting cascade style. 
 * For example, <pre>
 * myString = new JSONStringer()
 *     .object()
 *         .key("JSON")
 *         .value("Hello, World!")
 *     .endObject()
 *     .toString();</pre> which produces the string
 * <pre>
 * {"JSON":"Hello, World!"}</pre>
 */
public class JSONStringer extends JSONWriter {
	/**
	 * Make a fresh JSONStringer. It can be used to build one JSON text.
	 */
	public JSONStringer() {
		// The StringWriter is the only output target, and toString reads it back, so each instance
		// builds exactly one JSON text.
		super(new StringWriter());
	}

	/**
	 * Return the JSON text. This method is used to obtain the product of the 
	 * JSONStringer instance. It will return <code>null</code> if the JSON text
	 * is not complete.
	 * @return The JSON text.
	 */
	public String toString() {
		// Any mode other than 'd' gives null instead of a partial text, so callers must check the
		// result for null.
		return mode == 'd' ? this.writer.toString() : null;
	}
}
