/*
 * Severity levels with captions, declared from least to most severe; Logger compares them by this
 * order, so reordering the constants changes which messages print.
 */
package nl.solsatia.apmagent.shared;

public enum Level {
	TRACE("Trace"), DEBUG("Debug"), INFO("Info"),
	WARNING("Warning"), ERROR("Error"), CRITICAL("Critical"),
	NONE("None");

	private String caption;

	public String getCaption() {
		return caption;
	}

	public Level fromString(String levelStr) {
		for (Level level : Level.values()) {
			if (level.name().equalsIgnoreCase(levelStr)) {
				return level;
			}
		}

		return null;
	}

	Level(String levelStr) {
		caption = levelStr;
	}

}
