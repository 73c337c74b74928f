/*
 * Keeps the entries in an access-ordered LinkedHashMap keyed by the remote address, so each get or
 * put moves an entry to the newest end and the eldest is the least recently used. Setters create a
 * blank CacheItem for an unknown address through entry(), while getters return CacheItem.empty()
 * without adding one. save and load write and read the entries as a binary stream in iteration
 * order, count first.
 */
package com.lanrimex.lagurockbaratoffline;

import android.os.Environment;

import com.lanrimex.lagurockbaratoffline.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: remote address -> CacheItem, at most capacity entries. Adding past the
 * capacity evicts the least recently used entry and deletes its file. The methods are
 * synchronized because the screens read and set entries from background tasks.
 */
public class AudioCacheMap {
    /**
     * Told of each evicted entry whose file existed, with whether File.delete succeeded.
     */
    public interface CacheEventListener {
        void onDelete(String uri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    StatusListener statusListener;
    CacheEventListener eventListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheEventListener listener) {
        eventListener = listener;
        // The third argument, true, makes iteration follow access order, which is what makes the
        // eldest entry the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by put after each insertion: with capacity 3, a fourth entry makes the
                // size 4, so the eldest is dropped and the map stays at 3.
                if (size() <= capacity)
                    return false;
                File file = new File(eldest.getValue().path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (eventListener != null)
                        eventListener.onDelete(eldest.getKey(), file.getPath(), deleted);
                }
                return true;
            }
        };
    }

    /**
     * Callers hold the map's lock, except load, which works on a map no other code holds yet.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /** The entry is marked cached and its file is on disk. */
    public synchronized boolean isAvailable(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.isCached && new File(item.path).exists();
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown address is not added here, so reads never grow the map or cause an eviction.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheState state) {
        synchronized (this) {
            entry(uri).state = state;
        }
        // The listener runs after the lock is released, so a slow listener doesn't hold up the
        // map's other callers.
        if (statusListener != null)
            statusListener.onStateChanged(uri, state);
    }

    public synchronized void setFlag(String uri, boolean cached) {
        entry(uri).isCached = cached;
    }

    public synchronized void setSize(String uri, int size) {
        entry(uri).size = size;
    }

    public void setStateWithSize(String uri, int size, CacheState state) {
        // The two steps are not one atomic change: another thread may see the new size before the
        // new state.
        setSize(uri, size);
        setState(uri, state);
    }

    /** Only an address the cache holds keeps a resume position. */
    public synchronized void setPosition(String uri, int ms) {
        // Unlike the other setters, this never creates an entry.
        if (items.containsKey(uri))
            items.get(uri).position = ms;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = entry(uri);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    /** The app's folder on external storage (the one Context.getExternalCacheDir gives), sub-folder audio. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lanrimex.lagurockbaratoffline/cache/audio").getPath();
    }

    /** A file in getDirectory named after the address's last segment, prefixed with its hash. */
    public String createTargetPath(String uri) {
        // Characters other than letters, digits, '_', '.' and '-' become '_', so an address ending
        // in my song.mp3 gives the name my_song.mp3; the hash prefix keeps addresses that end in
        // the same name apart.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** Copies other's entries into this map; other's entry wins for an address both hold. */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                // putAll goes through put, so entries past this map's capacity evict this map's
                // least recently used entries and delete their files; the CacheItem objects end up
                // shared by both maps.
                items.putAll(other.items);
            }
        }
    }

    synchronized void save(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Layout: the entry count, then for each entry its key, path, cached flag, state name,
            // size and position, the order load reads them back in.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.isCached);
                out.writeUTF(item.state.name());
                out.writeInt(item.size);
                out.writeInt(item.position);
            }
        }
    }

    static AudioCacheMap load(File file) throws IOException {
        // The capacity comes from defaultCacheSize, not from the file, so if the file holds more
        // entries than that, the oldest ones read are evicted while loading and their files are
        // deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int n = in.readInt(); n > 0; n--) {
                String uri = in.readUTF();
                // setPath runs first because it creates the entry and derives fileName from the
                // path.
                map.setPath(uri, in.readUTF());
                CacheItem item = map.entry(uri);
                item.isCached = in.readBoolean();
                item.state = CacheState.valueOf(in.readUTF());
                item.size = in.readInt();
                item.position = in.readInt();
            }
        }
        return map;
    }
}
