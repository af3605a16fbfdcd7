/*
 * Keeps one string encrypted with AES-GCM under a key from the Android Keystore, in an AtomicFile
 * inside the app's no-backup directory. save encrypts, writes and reads the file back to verify
 * it; load reads and decrypts; clear deletes the file and then the key. All three take the same
 * lock, so they never overlap on one instance, and each turns any failure into a
 * SessionStorageException that rethrow passes up without a throws clause. A record is a version
 * byte of 1, an IV length byte of 12, the 12-byte IV, then the ciphertext with its 16-byte GCM
 * tag.
 */
package app.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class SessionVault {
    /**
     * volatile, so a value written by one thread is seen by every other thread that reads this
     * field.
     */
    public static volatile SessionVault instance;
    public static final SessionVaultCompanion Companion = new SessionVaultCompanion();
    /**
     * A single thread runs queued vault operations one at a time, in the order they were
     * submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String alias;
    /**
     * Bound into the GCM tag as associated data: decryption succeeds only with the same
     * alias-based bytes used on encryption.
     */
    public final byte[] associatedData;
    public final AtomicFile file;
    public final Object lock;

    public SessionVault(Context context, String alias, String fileName) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.alias = alias;
        // The no-backup directory is left out of device backups.
        this.file = new AtomicFile(new File(context.getNoBackupFilesDir(), fileName));
        byte[] bytes = "example.nimbo.session_vault.v1:".concat(alias).getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        this.associatedData = bytes;
        this.lock = new Object();
    }

    /**
     * Returns the key stored under alias or, if none exists, generates a 256-bit AES key limited
     * to GCM without padding. Randomized encryption is required, so the Keystore rejects a
     * caller-chosen IV and the cipher creates a fresh IV for every encryption.
     */
    public final SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Keystore entries here have no password, so null is passed.
        Key key = keyStore.getKey(this.alias, null);
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder(this.alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[]{KeyProperties.BLOCK_MODE_GCM}).setEncryptionPaddings(new String[]{KeyProperties.ENCRYPTION_PADDING_NONE}).setKeySize(256).setRandomizedEncryptionRequired(true).build());
        SecretKey generatedKey = keyGenerator.generateKey();
        Intrinsics.checkNotNullExpressionValue(generatedKey, "generateKey(...)");
        return generatedKey;
    }

    /**
     * Deletes the file first and the key second, and checks that each is really gone; if either
     * remains, or any step throws, a SessionStorageException is raised. After a failed key
     * deletion, the file is already deleted.
     */
    public final void clear() {
        try {
            synchronized (this.lock) {
                try {
                    // AtomicFile.delete removes the base file together with any backup copy.
                    this.file.delete();
                    if (this.file.getBaseFile().exists()) {
                        throw new SessionStorageException(null);
                    }
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    if (keyStore.containsAlias(this.alias)) {
                        keyStore.deleteEntry(this.alias);
                    }
                    if (keyStore.containsAlias(this.alias)) {
                        throw new SessionStorageException(null);
                    }
                } catch (SessionStorageException sessionStorageException) {
                    throw sessionStorageException;
                } catch (Exception exception) {
                    throw new SessionStorageException(exception);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns null only when no record file exists at all. A file that exists but cannot be read,
     * a malformed header, a missing key or a failed GCM tag check all throw instead of returning
     * null.
     */
    public final String load() {
        try {
            synchronized (this.lock) {
                try {
                    byte[] record;
                    try {
                        record = this.file.readFully();
                    } catch (FileNotFoundException fileNotFoundException) {
                        // The read failed although a base file is on disk, which counts as
                        // unreadable storage, not as an empty vault.
                        if (this.file.getBaseFile().exists()) {
                            throw new SessionStorageException(null);
                        }
                        return null;
                    }
                    // Record layout: version 1, IV length 12, the IV, then ciphertext with its 16-byte tag
                    if (record.length < 2 || record[0] != 1 || record[1] != 12 || record.length < 30) {
                        // 30 bytes is 2 header bytes plus 12 IV bytes plus the 16-byte tag: the
                        // size of an encrypted empty string, and no valid record is shorter.
                        throw new SessionStorageException(null);
                    }
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    Key key = keyStore.getKey(this.alias, null);
                    SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
                    if (secretKey == null) {
                        throw new SessionStorageException(null);
                    }
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // The tag is 128 bits, and the IV is taken from bytes 2 to 13 of the record.
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, record, 2, 12));
                    cipher.updateAAD(this.associatedData);
                    // Everything from byte 14 on is ciphertext plus tag; a changed byte, a
                    // different key or different associated data makes doFinal throw, which is
                    // wrapped below.
                    byte[] plain = cipher.doFinal(record, 14, record.length - 14);
                    Intrinsics.checkNotNullExpressionValue(plain, "doFinal(...)");
                    return new String(plain, Charsets.UTF_8);
                } catch (SessionStorageException sessionStorageException) {
                    throw sessionStorageException;
                } catch (Exception exception) {
                    throw new SessionStorageException(exception);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Encrypts value and replaces the stored record, then reads it back. Returns only after the
     * read-back matches; every other path ends in a SessionStorageException.
     */
    public final void save(String value) {
        try {
            Intrinsics.checkNotNullParameter(value, "value");
            synchronized (this.lock) {
                Exception failure;
                write:
                {
                    byte[] record;
                    FileOutputStream outputStream;
                    try {
                        byte[] plain = value.getBytes(Charsets.UTF_8);
                        Intrinsics.checkNotNullExpressionValue(plain, "getBytes(...)");
                        // The limit applies to UTF-8 bytes, not characters: 9000 characters that
                        // take two bytes each make 18000 bytes and are refused.
                        if (plain.length > 16384) {
                            throw new SessionStorageException(null);
                        }
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        cipher.init(Cipher.ENCRYPT_MODE, this.getOrCreateKey());
                        byte[] iv = cipher.getIV();
                        // The header always states an IV length of 12, so an IV of any other
                        // length is refused rather than written under a wrong header.
                        if (iv == null || iv.length != 12) {
                            throw new SessionStorageException(null);
                        }
                        cipher.updateAAD(this.associatedData);
                        byte[] encrypted = cipher.doFinal(plain);
                        // Example: a 10-byte plaintext encrypts to 26 bytes (data plus 16-byte
                        // tag), and 2 + 12 + 26 gives a 40-byte record.
                        byte[] header = {1, 12};
                        int ivLength = iv.length;
                        byte[] prefix = Arrays.copyOf(header, 2 + ivLength);
                        System.arraycopy(iv, 0, prefix, 2, ivLength);
                        int prefixLength = prefix.length;
                        int encryptedLength = encrypted.length;
                        record = Arrays.copyOf(prefix, prefixLength + encryptedLength);
                        System.arraycopy(encrypted, 0, record, prefixLength, encryptedLength);
                        // Any failure up to here leaves the old record in place and records the
                        // cause for the exception at the end of the block.
                        outputStream = this.file.startWrite();
                    } catch (SessionStorageException sessionStorageException) {
                        throw sessionStorageException;
                    } catch (Exception exception) {
                        failure = exception;
                        break write;
                    }
                    try {
                        outputStream.write(record);
                        outputStream.flush();
                        // sync forces the bytes to disk before the write is committed.
                        outputStream.getFD().sync();
                    } catch (Exception exception) {
                        failure = exception;
                        try {
                            // failWrite drops the half-written new file, so the previous record
                            // stays; if failWrite itself throws, its exception becomes the
                            // reported cause.
                            this.file.failWrite(outputStream);
                        } catch (Exception failWriteException) {
                            failure = failWriteException;
                        }
                        break write;
                    }
                    try {
                        // finishWrite commits the new file in place of the old one.
                        this.file.finishWrite(outputStream);
                        // Read back to make sure the stored record is the one just written
                        if (!Arrays.equals(this.file.readFully(), record)) {
                            throw new SessionStorageException(null);
                        }
                        return;
                    } catch (SessionStorageException sessionStorageException) {
                        throw sessionStorageException;
                    } catch (Exception exception) {
                        failure = exception;
                    }
                }
                // Every break out of the write block ends here, wrapping the cause it recorded.
                throw new SessionStorageException(failure);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
