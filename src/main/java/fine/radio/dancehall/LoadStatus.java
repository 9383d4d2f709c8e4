/*
 * Groups its values by phase: loading, expanding and saving each have an in-progress value
 * followed by their outcomes, with UNKNOWN ahead of them.
 */
package fine.radio.dancehall;

/**
 * Where the playlist manager stands with a playlist: the status it stores and broadcasts.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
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
} // LoadStatus
