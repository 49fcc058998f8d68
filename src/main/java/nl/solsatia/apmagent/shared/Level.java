package nl.solsatia.apmagent.shared;

public enum Level {
	TRACE(new String("Trace")), DEBUG(new String("Debug")), INFO(
			new String("Info")),
	WARNING(new String("Warning")), ERROR(new String("Error")), CRITICAL(
			new String("Critical")),
	NONE(new String("None"));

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
