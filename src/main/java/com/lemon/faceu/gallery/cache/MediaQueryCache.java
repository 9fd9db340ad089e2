/*
 * Merges the albums and media from two GalleryCallbacks sources and memoizes the result per album
 * name: one source comes from MediaQueryFactory for the given media type, the other is the
 * MediaScanner singleton. init must run before any query, because it creates that source and
 * registers this cache as a scanner listener. New scanner items are then appended into the lists
 * that already exist. albumMap and mediaByAlbum are filled lazily by the synchronized queries and
 * are changed again by the listener callbacks and removeMedia. reset drops both caches, so the
 * next query merges from the sources again.
 */
package com.lemon.faceu.gallery.cache;

import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.gallery.cache.MediaModel.Album;
import com.lemon.faceu.gallery.cache.MediaModel.MediaItem;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaQueryCache implements MediaScanner.MediaListener, GalleryCallbacks {
    int mediaType;
    
    GalleryCallbacks source;
    /**
     * compareAndSet makes init take effect once, even if it is called again or from several
     * threads.
     */
    AtomicBoolean initialized = new AtomicBoolean(false);
    
    /**
     * Album name to the filtered media list last returned for it; it stores a clone, so callers
     * can change their returned list without touching the cache.
     */
    HashMap<String, ArrayList<MediaItem>> mediaByAlbum;
    private HashMap<String, Album> albumMap;
    private OnFolderChangedListener observer;

    public MediaQueryCache(int type) {
        this.mediaType = type;
    }

    public void init() {
        // The source and the scanner listener are set up together, exactly once.
        if (initialized.compareAndSet(false, true)) {
            source = MediaQueryFactory.createSource(mediaType);
            MediaScanner.getInstance().addListener(this);
        }
    }
    
    /**
     * The first call merges both sources and fills albumMap with copies; later calls rebuild a
     * list from albumMap and sort it, which also drops albums without a cover item, and report it
     * with true.
     */
    @Override
    public synchronized ArrayList<Album> queryAlbums(AlbumCallback cb) {
        ArrayList<Album> albums;
        if (albumMap != null) {
            albums = new ArrayList<>();
            for (Album album : albumMap.values()) {
                albums.add(album);
            }
            sortAlbums(albums);
            if (cb != null) {
                cb.onResult(albums, true);
            }
        } else {
            albums = mergeAlbums(source.queryAlbums(null),
                    MediaScanner.getInstance().queryAlbums(null));
            if (albums != null) {
                if (albumMap == null) {
                    albumMap = new HashMap<>();
                }
                for (Album album : albums) {
                    // Copies are stored, so the album objects returned to the caller are not the
                    // ones kept in the cache.
                    albumMap.put(album.name, album.copy());
                }
            }
            if (cb != null) {
                cb.onResult(albums, true);
            }
        }
        return albums;

    }

    /**
     * Without a cached entry both sources are merged; with one, the cached list is reused. Either
     * way, entries with an empty path or a missing file are pruned before the clone is stored and
     * the album count updated.
     */
    @Override
    public synchronized ArrayList<MediaItem> queryMedia(String name, int type, MediaCallback cb) {
        ArrayList<MediaItem> results;
        if (mediaByAlbum == null || !mediaByAlbum.containsKey(name)) {
            results = mergeMedia(source.queryMedia(name, type, null),
                    MediaScanner.getInstance().queryMedia(name, type, null));
            if (mediaByAlbum == null) {
                mediaByAlbum = new HashMap<>();
            }
        } else {
             results = mediaByAlbum.get(name);
        }
        if (results != null) {
            // Walking backwards keeps indices of unvisited entries valid as items are removed.
            for (int i = results.size() - 1; i >= 0; --i) {
                if (StringUtils.isEmpty(results.get(i).getPath()) || (!FileUtil.fileExists(results.get(i).getPath()))) {
                    results.remove(i);
                }
            }   
        }
        mediaByAlbum.put(name, (ArrayList<MediaItem>) results.clone());
        if (cb != null) {
            cb.onResult(results);
        }
        
        // Keeps the cached album count equal to the number of files that still exist, e.g. 5 items
        // with 2 deleted files give a count of 3.
        Album album = findAlbum(name);
        if (album != null) {
            album.count = results.size();
        }
        
        return results;
    }

    /**
     * Removes the item from every cached album list that contains it, then asks the scanner and
     * the source to remove it too.
     */
    @Override
    public synchronized void removeMedia(MediaItem media)
    {
        if (null == media)
            return ;
        
        List<String> emptyList = new ArrayList<String>();
        
        // With no media cache yet, an empty map is iterated, so only the forwarding calls at the
        // end have any effect.
        Iterator<Map.Entry<String, ArrayList<MediaItem>>> iterator = (mediaByAlbum != null
                ? mediaByAlbum : new HashMap<String, ArrayList<MediaItem>>()).entrySet().iterator();
        
        for ( ; iterator.hasNext(); )
        {
            Map.Entry<String, ArrayList<MediaItem>> entry = iterator.next();
            List<MediaItem> medias = entry.getValue();
            String key = entry.getKey();
            if ( (medias != null) && medias.contains(media) )
            {
                medias.remove(media);
                Album album = albumMap != null ? albumMap.get(key) : null;
                if (album != null) {
                    album.count--;
                    // The cover moves to the first remaining item when the album has no cover or
                    // its cover is the removed item.
                    if (medias.size() > 0 && (album.getMediaItem() == null || album.getMediaItem().equals(media))) {
                        album.setMediaItem(medias.get(0));
                    }
                }
                if (medias.size() <= 0) {
                    emptyList.add(key);
                }
            }
        }
        
        // Empty albums are removed only after iteration, which avoids changing mediaByAlbum while
        // its entry iterator is in use.
        for (String key: emptyList) {
            mediaByAlbum.remove(key);
            if (albumMap != null) {
                albumMap.remove(key);
            }
        }
        
        MediaScanner.getInstance().removeMedia(media);
        source.removeMedia(media);
    }
    
    /**
     * Orders albums by name with null names first; mergeAlbums sorts with it before binarySearch,
     * which needs a list sorted by the same comparator.
     */
    private Comparator albumComparator = new Comparator() {

        @Override
        public int compare(Object o1, Object o2) {
            return compareAlbums((Album) o1, (Album) o2);
        }
        
        public int compareAlbums(Album a, Album b) {
            if (a.name == null) {
                return -1;
            }
            if (b.name == null) {
                return 1;
            }
            return a.name.compareTo(b.name);
        }
        
    };
    
    /**
     * Orders media by path with null paths first, used the same way by mergeMedia.
     */
    private Comparator mediaComparator = new Comparator() {

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((MediaItem) o1, (MediaItem) o2);
        }
        
        public int compareItems(MediaItem a, MediaItem b) {
            if (a.getPath() == null) {
                return -1;
            }
            if (b.getPath() == null) {
                return 1;
            }
            return a.getPath().compareTo(b.getPath());
        }
        
    };
    
    /**
     * Appends target albums whose name is absent from source; for names present in both, the
     * source album takes its count and cover from queryMedia, e.g. source [A, B] and target [B, C]
     * gives A, B and C, with B counted from its merged media.
     */
    ArrayList mergeAlbums(ArrayList<Album> source, ArrayList<Album> target) {
        // If either list is null the other is returned, which can itself be null.
        if (source == null || target == null) {
            source = source != null ? source : target;
        } else {
            Collections.sort(source, albumComparator);
            List<Album> newList = new ArrayList<>();
            for (Album album : target) {
                int key = Collections.binarySearch(source, album, albumComparator);
                if (key < 0) {
                    newList.add(album);
                } else {
                    // This runs within queryAlbums, which already holds this object's lock;
                    // synchronized is re-entrant, so the call does not block, and it also fills
                    // mediaByAlbum for that album.
                    ArrayList<MediaItem> cache =  queryMedia(album.name, mediaType, null);
                    if (cache.size() > 0) {
                        source.get(key).count = cache.size();
                        source.get(key).setMediaItem(cache.get(0));
                    }
                }
            }
            source.addAll(newList);
        }
        if (source != null) {
            sortAlbums(source);
        }
        return source;
    }

    /**
     * Keeps every source item, appends target items whose path is not in source, and returns the
     * list in reverse of MediaItem's natural order; both inputs null gives a new empty list.
     */
    ArrayList mergeMedia(ArrayList<MediaItem> source, ArrayList<MediaItem> target) {
        if (source == null || target == null) {
            source = source != null ? source : (target != null ? target : new ArrayList<MediaItem>());
        } else {
            Collections.sort(source, mediaComparator);
            List<MediaItem> newList = new ArrayList<>();
            for (MediaItem item : target) {
                int key = Collections.binarySearch(source, item, mediaComparator);
                if (key < 0) {
                    newList.add(item);
                }
            }
            source.addAll(newList);
        }
        // Collections.reverseOrder relies on natural ordering, so MediaItem has to be Comparable.
        Collections.sort(source, Collections.reverseOrder());
        return source;
    }

    public synchronized void reset() {
        albumMap = null;
        mediaByAlbum = null;
    }

    /**
     * Only caches that already exist are updated; a null cache is filled from the sources on the
     * next query anyway.
     */
    @Override
    public synchronized void onFaceuMediaAdded(Album album, MediaItem item) {
        if (mediaByAlbum != null) {
            ArrayList<MediaItem> items = mediaByAlbum.get(album.name);
            if (items == null) {
                items = new ArrayList<MediaItem>();
                mediaByAlbum.put(album.name, items);
            }
            items.add(item);
        }
        // The scanner's own Album object replaces the cached entry, not a copy of it.
        if (albumMap != null) {
            albumMap.put(album.name, album);
        }
    }
    
    @Override
    public synchronized void onScreenshotAdded(Album album, MediaItem item) {
        if (mediaByAlbum != null) {
            ArrayList<MediaItem> items = mediaByAlbum.get(album.name);
            if (items == null) {
                items = new ArrayList<MediaItem>();
                mediaByAlbum.put(album.name, items);
            }
            items.add(item);
        }
        if (albumMap != null) {
            albumMap.put(album.name, album);
        }
    }

    /**
     * Matches on each album's name field by a linear scan, not by map key, and returns null before
     * albumMap has been built.
     */
    public synchronized Album findAlbum(String name) {
        if (albumMap == null || StringUtils.isEmpty(name)) {
            return null;
        }
        for (Album album: albumMap.values()) {
            if (!StringUtils.isEmpty(album.name) && album.name.equals(name)) {
                return album;
            }
        }
        return null;
    }

    /**
     *  默认按倒序排序
     */
    private void sortAlbums(List<Album> albums) {
        Collections.sort(albums, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareAlbums((Album) o1, (Album) o2);
            }
            
            public int compareAlbums(Album a1, Album a2) {
                // The arguments are swapped, which reverses whatever order compareWith defines.
                return a2.compareWith(a1);
            }
        });
        // Albums with no cover item are removed from the given list after sorting.
        for (int i = albums.size() - 1; i >= 0; i--) {
            if (albums.get(i).getMediaItem() == null) {
                albums.remove(i);
            }
        }
    }

    public void setObserver(OnFolderChangedListener observer) {
        this.observer = observer;
    }

    public void clearObserver() {
        this.observer = null;
    }
}
