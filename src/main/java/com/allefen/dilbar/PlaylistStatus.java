package com.allefen.dilbar;

/**
 * Status of a screen's playlist as kept by its playlist manager. The managers store it with
 * name() in their preferences and read it back with valueOf(), so constants must not be renamed.
 */
public enum PlaylistStatus {
	/**
	 * valueOf throws IllegalArgumentException on a name it does not know, so removing a constant
	 * also breaks stored values.
	 */
	UNKNOWN,
	LOADING,
	/** Loaded from a file no older than the requested maximum age. */
	FRESH,
	/** The file exists but is older than the requested maximum age. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
