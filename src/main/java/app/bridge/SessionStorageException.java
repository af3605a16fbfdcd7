/*
 * Checked exception with the fixed message "session_storage_unavailable"; the cause is whatever
 * failed and may be null.
 */
package app.bridge;

public final class SessionStorageException extends Exception {
    public SessionStorageException(Exception exception) {
        super("session_storage_unavailable", exception);
    }
}
