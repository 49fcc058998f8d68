/*
 * Four kinds of JSON element; no behavior is attached to them here.
 */
package nl.solsatia.apmagent.json;

public enum JSONType {
	Data,
	Attribute,
	Array,
	Other
}
