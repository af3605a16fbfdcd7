package app.bridge;

import android.content.Context;

/**
 * Holds the one session vault the session channel uses, created on first use under its own alias
 * and file.
 */
public final class SessionVaultCompanion {
    public static final String ALIAS = "obsanor.session.v1";
    public static final String FILE_NAME = "session-vault.bin";

    public SessionVault getInstance(Context context) {
        SessionVault vault = SessionVault.instance;
        if (vault != null) {
            return vault;
        }
        synchronized (this) {
            vault = SessionVault.instance;
            if (vault == null) {
                vault = new SessionVault(context.getApplicationContext(), ALIAS, FILE_NAME);
                SessionVault.instance = vault;
            }
            return vault;
        }
    }
}
