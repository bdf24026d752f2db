package com.allefen.dilbar;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: track URL to CacheItem. Safe to use from any thread: the entries are guarded
 * by the map's lock, readers get copies, and the listeners are called after the lock is released.
 * Every change reports the entry's status to statusListener, which is how the owner learns that
 * the map needs saving.
 *
 * The index file is a versioned DataOutputStream stream: magic, version, entry count, then per
 * entry key, file name, status name, downloaded flag and position.
 */
public class AudioCacheMap {

    /**
     * Told about audio files the map deletes itself, on the main thread.
     */
    public interface FileDeleteListener {
        void onFileDelete(String key, String path, boolean success);
    }

    /** A shared sentinel that never gets listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int MAGIC = 0x41434D31; // "ACM1"
    private static final int VERSION = 1;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** Serializes index file writes in the process, see save. */
    private static final Object FILE_LOCK = new Object();

    /**
     * These are volatile so a listener set on one thread is seen on others without taking the
     * map's lock.
     */
    volatile CacheCallback.StatusListener statusListener;
    volatile FileDeleteListener deleteListener;

    /**
     * Guarded by this. Insertion order carries into snapshot and so into the index file.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates the entry when it is absent.
     */
    public void setStatus(String key, CacheItem.Status status) {
        if (key == null || status == null) {
            return;
        }
        synchronized (this) {
            // There is no equality check, so every call notifies, even when the status is
            // unchanged.
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    public CacheItem.Status getStatus(String key) {
        synchronized (this) {
            CacheItem item = key != null ? items.get(key) : null;
            return item != null ? item.status : CacheItem.Status.NONE;
        }
    }

    /**
     * Sets the saved playback position. A position of 0 for an unknown key creates no entry.
     */
    public void setProgress(String key, int progress) {
        if (key == null) {
            return;
        }
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null && progress == 0) {
                return;
            }
            if (item == null) {
                item = obtain(key);
            } else if (item.progress == progress) {
                return;
            }
            item.progress = progress;
            // The status is read under the lock so the notice matches the state this change left.
            status = item.status;
        }
        notifyStatus(key, status);
    }

    /**
     * Sets the downloaded flag. Clearing it for an unknown key creates no entry.
     */
    public void setDownloaded(String key, boolean downloaded) {
        if (key == null) {
            return;
        }
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null && !downloaded) {
                return;
            }
            if (item == null) {
                item = obtain(key);
            } else if (item.downloaded == downloaded) {
                return;
            }
            item.downloaded = downloaded;
            status = item.status;
        }
        notifyStatus(key, status);
    }

    public boolean isDownloaded(String key) {
        synchronized (this) {
            CacheItem item = key != null ? items.get(key) : null;
            return item != null && item.downloaded;
        }
    }

    /**
     * True when the map has an entry for the key, whatever its state.
     */
    public boolean isInCache(String key) {
        synchronized (this) {
            return key != null && items.containsKey(key);
        }
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown key.
     */
    public CacheItem getItem(String key) {
        synchronized (this) {
            CacheItem item = key != null ? items.get(key) : null;
            return item != null ? new CacheItem(item) : CacheItem.empty();
        }
    }

    /**
     * The absolute path of the entry's file, or "" when the entry has no file name or there is no
     * cache directory.
     */
    public String getFilePath(String key) {
        String fileName;
        synchronized (this) {
            CacheItem item = key != null ? items.get(key) : null;
            fileName = item != null ? item.fileName : "";
        }
        // The path is resolved outside the lock, since it reads the directory setting.
        return resolve(fileName);
    }

    public String getDirectory() {
        return CachePrefs.getDirectory();
    }

    /**
     * A file name for the uri: the SHA-1 of the uri in hex plus the extension of the URL path, if
     * it has a short alphanumeric one. The same uri always gets the same name.
     */
    public String makeFileName(String uri) {
        String source = uri != null ? uri : "";
        StringBuilder name = new StringBuilder(44);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(source.getBytes(UTF_8));
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first, so 0x3f gives "3f" and the
                // 20-byte digest gives 40 characters.
                name.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
        } catch (NoSuchAlgorithmException e) {
            // This fallback gives up to 8 hex digits with no leading zeros.
            name.append(Integer.toHexString(source.hashCode()));
        }
        String path = source;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        int scheme = path.indexOf("://");
        int pathStart = path.indexOf('/', scheme >= 0 ? scheme + 3 : 0);
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (pathStart >= 0 && dot > slash) {
            String ext = path.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
            // Only 1 to 5 characters are kept, all lowercase letters or digits.
            if (ext.length() > 0 && ext.length() <= 5 && ext.matches("[a-z0-9]+")) {
                name.append('.').append(ext);
            }
        }
        return name.toString();
    }

    /**
     * Sets the bare file name of the entry, creating it when absent. A different file the entry
     * had before is deleted when no other entry uses it.
     */
    public void setFileName(String key, String fileName) {
        if (key == null) {
            return;
        }
        String newName = fileName != null ? fileName : "";
        String orphan = null;
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.fileName.equals(newName)) {
                // The same name returns early, with no notice and no delete.
                return;
            }
            String oldName = item.fileName;
            item.fileName = newName;
            status = item.status;
            // The entry already holds the new name here, so it no longer counts as a user of the
            // old file.
            if (oldName.length() > 0 && !isFileUsed(oldName)) {
                orphan = oldName;
            }
        }
        notifyStatus(key, status);
        if (orphan != null) {
            deleteFile(key, orphan);
        }
    }

    /**
     * Folds other into this map. other is the newer map: on a shared key its entry wins, except
     * that an entry of other with no file keeps this map's file and flag. A file this map's entry
     * had and the merged entry no longer uses is deleted. Listeners are told about every entry
     * that other brings in.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The snapshot is taken before locking this, so the two maps' locks are never held
        // together.
        List<CacheItem> incoming = other.snapshot();
        List<CacheItem> changed = new ArrayList<>();
        List<CacheItem> orphans = new ArrayList<>();
        synchronized (this) {
            for (CacheItem newer : incoming) {
                // This copy keeps other's entries unshared. Status and progress always come from
                // newer, even when the file is inherited.
                CacheItem merged = new CacheItem(newer);
                CacheItem older = items.get(newer.key);
                if (older != null) {
                    if (merged.fileName.length() == 0) {
                        merged.fileName = older.fileName;
                        merged.downloaded = older.downloaded;
                    } else if (older.fileName.length() > 0 && !older.fileName.equals(merged.fileName)) {
                        orphans.add(older);
                    }
                }
                items.put(merged.key, merged);
                changed.add(merged);
            }
            // The loop runs backwards so removing by index skips nothing. It runs after all puts,
            // so a file any merged entry still uses is kept.
            for (int i = orphans.size() - 1; i >= 0; i--) {
                if (isFileUsed(orphans.get(i).fileName)) {
                    orphans.remove(i);
                }
            }
        }
        for (CacheItem item : changed) {
            notifyStatus(item.key, item.status);
        }
        for (CacheItem item : orphans) {
            deleteFile(item.key, item.fileName);
        }
    }

    /**
     * Copies of all entries, in insertion order.
     */
    List<CacheItem> snapshot() {
        synchronized (this) {
            List<CacheItem> copy = new ArrayList<>(items.size());
            for (CacheItem item : items.values()) {
                copy.add(new CacheItem(item));
            }
            return copy;
        }
    }

    /**
     * Adds the entries read from in; entries of the same key are replaced. Listeners are not told.
     */
    void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != MAGIC) {
            throw new IOException("Not an audio cache index");
        }
        int version = data.readInt();
        if (version != VERSION) {
            throw new IOException("Unsupported audio cache index version " + version);
        }
        int count = data.readInt();
        if (count < 0) {
            throw new IOException("Corrupt audio cache index");
        }
        // The preallocation is capped so a corrupt huge count cannot reserve memory up front; a
        // short stream still fails with EOFException.
        List<CacheItem> read = new ArrayList<>(Math.min(count, 1024));
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(readString(data));
            item.fileName = readString(data);
            // An unknown status name reads as NONE.
            item.status = parseStatus(readString(data));
            item.downloaded = data.readBoolean();
            item.progress = data.readInt();
            read.add(item);
        }
        // Entries are added only after the whole stream is read, so a read that fails partway adds
        // nothing.
        synchronized (this) {
            for (CacheItem item : read) {
                items.put(item.key, item);
            }
        }
    }

    void writeTo(OutputStream out) throws IOException {
        // Writing from a copy keeps the lock free during I/O.
        List<CacheItem> copy = snapshot();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(MAGIC);
        data.writeInt(VERSION);
        data.writeInt(copy.size());
        for (CacheItem item : copy) {
            writeString(data, item.key);
            writeString(data, item.fileName);
            writeString(data, item.status.name());
            data.writeBoolean(item.downloaded);
            data.writeInt(item.progress);
        }
        // This flushes but does not close; the caller owns the stream.
        data.flush();
    }

    /**
     * Reads the index file filename from the app's files directory into this map.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    void load(Context context, String filename) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // openRead first restores a backup left by an interrupted write, and throws
        // FileNotFoundException when there is no file.
        FileInputStream in = file.openRead();
        try {
            readFrom(new java.io.BufferedInputStream(in));
        } finally {
            in.close();
        }
    }

    /**
     * Writes this map to the index file filename in the app's files directory, replacing it only
     * once the new content is complete. Writes are serialized in the process, and the snapshot is
     * taken inside, so a later write always holds the later content.
     */
    void save(Context context, String filename) throws IOException {
        // FILE_LOCK is static, so writes by all maps to all file names are serialized together.
        synchronized (FILE_LOCK) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = file.startWrite();
            try {
                java.io.BufferedOutputStream buffered = new java.io.BufferedOutputStream(out);
                writeTo(buffered);
                // The buffer must be flushed before finishWrite, which syncs and closes out
                // directly; bytes still buffered would be lost.
                buffered.flush();
                file.finishWrite(out);
            } catch (IOException | RuntimeException e) {
                // failWrite drops the partial file and leaves the previous index in place.
                file.failWrite(out);
                throw e;
            }
        }
    }

    /**
     * The caller must hold the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * The caller must hold the lock. This is a linear scan over all entries.
     */
    private boolean isFileUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    private String resolve(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        String dir = getDirectory();
        if (dir.length() == 0) {
            return "";
        }
        return new File(dir, fileName).getPath();
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        // The listener is read once so a concurrent change cannot leave it null between the check
        // and the call.
        CacheCallback.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onSetStatus(key, status);
        }
    }

    private void deleteFile(final String key, String fileName) {
        final String path = resolve(fileName);
        // With no path or no file on disk, nothing is scheduled and the listener is not told.
        if (path.length() == 0 || !new File(path).exists()) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDelete(boolean success) {
                FileDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDelete(key, path, success);
                }
            }
        }).execute(path);
    }

    private static CacheItem.Status parseStatus(String name) {
        for (CacheItem.Status status : CacheItem.Status.values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return CacheItem.Status.NONE;
    }

    private static void writeString(DataOutputStream data, String value) throws IOException {
        // Null is written as "" and so reads back as "".
        byte[] bytes = (value != null ? value : "").getBytes(UTF_8);
        data.writeInt(bytes.length);
        data.write(bytes);
    }

    private static String readString(DataInputStream data) throws IOException {
        int length = data.readInt();
        // The 1 MiB limit bounds the allocation that a corrupt length could cause.
        if (length < 0 || length > (1 << 20)) {
            throw new IOException("Corrupt audio cache index");
        }
        byte[] bytes = new byte[length];
        data.readFully(bytes);
        return new String(bytes, UTF_8);
    }
}
