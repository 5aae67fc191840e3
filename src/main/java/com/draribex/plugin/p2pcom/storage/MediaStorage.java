/*
 * Holds video segment data in memory as a tree of video ID, media type, segment number and
 * quality, and hands each posted piece to the factory's sender through publishData. The memory
 * budget is the Android memory class, in megabytes, capped by a general setting. A pool of
 * preallocated blocks of blockSize bytes acts as a reserve, and a new full segment first drains
 * that reserve; once it is empty, the oldest segments by creation time are evicted. usedBytes
 * counts only full segment data: postData adds to it, and eviction, trimming and quality deletion
 * subtract from it. A background checker polls the memory class every second and grows the pool or
 * frees memory when the class changes, until dispose stops it.
 */
package com.draribex.plugin.p2pcom.storage;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.draribex.plugin.p2pcom.models.Range;
import com.draribex.plugin.p2pcom.models.storage.MediaData;
import com.draribex.plugin.p2pcom.models.storage.QualityData;
import com.draribex.plugin.p2pcom.models.storage.SegmentData;
import com.draribex.plugin.p2pcom.models.storage.SubVideoData;
import com.draribex.plugin.p2pcom.models.storage.VideoBlock;
import com.draribex.plugin.p2pcom.models.storage.VideoData;
import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MediaStorage {

    /**
     * Byte budget, recomputed as maxMemoryClass times 1024 times 1024 at construction and on each
     * memory class change; eviction loops stop once usedBytes plus the incoming bytes fits under
     * it.
     */
    public int maxMemoryBytes;
    /**
     * Budget in megabytes: the smaller of the device memory class and the configured maximum at
     * start, then the latest class reported by the checker.
     */
    public int maxMemoryClass;
    /**
     * Number of segments kept per video and media type when postData trims; reset sets it back to
     * 10.
     */
    public int defaultSegmentCount = 10;
    /**
     * Number of blocks preallocated at construction, derived from maxMemoryBytes, memoryPercent
     * and blockSize.
     */
    public int bufferCapacity = 0;
    /**
     * Bytes that each pooled block stands for when converting a byte count into a block count and
     * back.
     */
    public int blockSize = 15900;
    /**
     * Share of maxMemoryBytes that the initial block pool reserves.
     */
    public float memoryPercent = 0.25f;
    public P2PFactory factory;
    public MyLogger logger;
    /**
     * Reserve of preallocated blocks; removing a block counts as freeing blockSize bytes before
     * any segment has to be evicted.
     */
    public BlockingQueue<VideoBlock> blockPool;
    /**
     * Root of the segment tree, keyed by video ID; reset replaces it with an empty map.
     */
    public ConcurrentHashMap<String, VideoData> videos;
    /**
     * Bytes of full segment data currently held; partial parts posted through postPartialData are
     * not added here.
     */
    public long usedBytes = 0;
    public MemoryClassChecker memoryClassChecker;
    public final boolean enabled = false;
    public final String logPrefix = "[MEMORY]";

    public MediaStorage(P2PFactory factory) {
        this.factory = factory;
        this.logger = factory.myLogger();
        // Runs before the budget is computed, so videos and defaultSegmentCount exist before the
        // checker thread can call back into this object.
        reset();

        log("MEMORY CONFIGURATION");
        log("Bloc size : " + blockSize);
        log("Percent of memory use : " + memoryPercent);
        log("*************************************************");

        log("INIT MEMORY ALLOCATION STARTED");
        ActivityManager activityManager = (ActivityManager) factory.factoryDraribex().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        // Example: a 64 MB setting on a device whose memory class is 256 gives maxMemoryClass 64
        // and maxMemoryBytes 67108864.
        maxMemoryClass = Math.min(factory.factoryDraribex().getGeneralSettings().getMaxMeoryAllocation(), memoryClass);
        maxMemoryBytes = maxMemoryClass * 1024 * 1024;
        // With 67108864 bytes, 0.25 and 15900 bytes per block: 16777216 / 15900 is about 1055.2,
        // which rounds to 1055 blocks.
        bufferCapacity = Math.round(maxMemoryBytes * memoryPercent / blockSize);
        blockPool = new LinkedBlockingDeque<>();

        // Preallocate blocks for the configured share of the memory class
        for (int i = 0; i < bufferCapacity; i++) {
            blockPool.add(new VideoBlock());
        }
        log("Starting memory class : " + memoryClass);
        log("Max Memory in B : " + maxMemoryBytes);
        log("Buffer capacity : " + bufferCapacity);
        log("INIT MEMORY ALLOCATION ENDED");
        log("*************************************************");

        // The checker polls every second and calls onMemoryClassChanged from its scheduler's
        // thread, not the caller's; that method, postData and deleteQuality hold this storage's
        // lock, so they do not evict and count at once.
        memoryClassChecker = new MemoryClassChecker(activityManager, this);
        memoryClassChecker.start();
    }

    public final void log(String message) {
    }

    /**
     * Frees room for a new full segment of the given size: it removes pooled blocks if the pool
     * has more than enough, otherwise it empties the pool and evicts whole segments. videoID and
     * type only appear in log messages, so the evicted segment is the oldest across all videos and
     * media types.
     */
    public final void deallocateForSegment(String videoID, MediaData.MediaType type, int bytes) {
        log("DEALLOCATING " + bytes + " BYTES FROM MEMORY TO ADD NEW SEGMENT");
        // Rounds up, so any partial block counts as a whole one. Example: 40000 bytes / 15900 =
        // 2.52, which gives 3 blocks.
        int bloc_to_delete = (int) Math.ceil(bytes / (double) blockSize);
        log("Block to delete : " + bloc_to_delete);

        // The comparison is strict: a pool holding exactly the needed number of blocks goes to the
        // else branch and is cleared completely.
        if (blockPool.size() > bloc_to_delete) {
            long deletedBytes = 0;

            log("Deleting : " + bloc_to_delete + " block from preallocated buffer");
            for (int i = 0; i < bloc_to_delete; i++) {
                blockPool.poll();
                deletedBytes += blockSize;
            }
            log("ENDING MEMORY DEALLOCATION WITH " + deletedBytes + "BYTES FREED");
        } else {
            log("Not enough block in preallocated buffer, clearing it for " + blockPool.size() + " blocks");
            long deletedBytes = (long) blockPool.size() * blockSize;
            blockPool.clear();
            log(deletedBytes + "on " + bytes + "bytes have been freed by clearing preallocated buffer");
            // Evicts whole oldest segments until the freed bytes cover the request, or until usage
            // plus the new bytes fits within maxMemoryBytes, or until an eviction frees nothing.
            while ((deletedBytes < bytes) && (usedBytes + bytes > maxMemoryBytes)) {
                log("Deleting oldest " + type + " segment for " + videoID);
                // Each pass removes a single segment; a return of 0 means nothing was left to
                // evict, which stops the loop.
                long freed = evictOldestSegment();
                if (freed == 0) break;
                deletedBytes += freed;
                log(deletedBytes + " on " + bytes + " bytes have been freed by deleting oldest segment");
            }
            log("ENDING MEMORY DEALLOCATION WITH " + deletedBytes + "BYTES FREED");
        }
    }

    /**
     * Grows the pool by the number of whole blocks that fit in the given bytes, rounding down.
     * Example: 100000 / 15900 = 6.29, which adds 6 blocks.
     */
    public final void allocateMemory(int bytes) {
        log("ALLOCATING " + bytes + " BYTES FROM MEMORY");
        int block_to_add = (int) Math.floor(bytes / (double) blockSize);
        log("Block to add : " + block_to_add);

        for (int i = 0; i < block_to_add; i++) {
            blockPool.add(new VideoBlock());
        }
        log("ENDING MEMORY ALLOCATION WITH " + (block_to_add * bufferCapacity) + "BYTES ADDED");
    }

    /**
     * Same freeing rule as deallocateForSegment, with no segment context: it drains the pool
     * first, then evicts oldest segments until enough bytes are freed or usage fits the budget.
     * onMemoryClassChanged calls it when the class shrinks.
     */
    public final void deallocateBytes(int bytes) {
        long deletedBytes;

        log("DEALLOCATING " + bytes + " BYTES FROM MEMORY");
        int bloc_to_delete = (int) Math.ceil(bytes / (double) blockSize);
        log("Block to delete : " + bloc_to_delete);

        if (blockPool.size() > bloc_to_delete) {
            deletedBytes = 0;
            log("Deleting : " + bloc_to_delete + " block from preallocated buffer");
            for (int i = 0; i < bloc_to_delete; i++) {
                blockPool.poll();
                deletedBytes += blockSize;
            }
            log("ENDING MEMORY DEALLOCATION WITH " + deletedBytes + "BYTES FREED");

        } else {
            log("Not enough block in preallocated buffer, clearing it for " + blockPool.size() + " blocks");
            deletedBytes = (long) blockPool.size() * blockSize;
            blockPool.clear();
            log(deletedBytes + "on " + bytes + "bytes have been freed by clearing preallocated buffer");
            while ((deletedBytes < bytes) && (usedBytes + bytes > maxMemoryBytes)) {
                log("Deleting oldest segment");
                long freed = evictOldestSegment();
                if (freed == 0) break;
                deletedBytes += freed;
                log(deletedBytes + " on " + bytes + " bytes have been freed by deleting oldest segment");
            }
            log("ENDING MEMORY DEALLOCATION WITH " + deletedBytes + "BYTES FREED");
        }
    }

    /**
     * Scans every segment of every video and media type for the earliest createdAt, removes that
     * whole segment with all its qualities, and subtracts its memory usage from usedBytes. It
     * returns the bytes freed, or 0 when there are no videos, no segments, or the chosen entry is
     * already gone.
     */
    public final long evictOldestSegment() {
        if (videos.isEmpty()) return 0;

        Date oldestDate = null;
        Double oldestSegment = null;
        String oldestVideoID = "";
        MediaData.MediaType oldestMediaType = null;
        long freed = 0;

        for (Map.Entry<String, VideoData> videoEntry : videos.entrySet()) {
            for (Map.Entry<MediaData.MediaType, MediaData> mediaEntry : videoEntry.getValue().mediasData.entrySet()) {
                for (Map.Entry<Double, SegmentData> segmentEntry : mediaEntry.getValue().segmentsData.entrySet()) {
                    Date createdAt = segmentEntry.getValue().createdAt;
                    // Uses a strict before test, so on equal dates the segment met first in map
                    // iteration order is kept as the oldest.
                    if (oldestDate == null || createdAt.before(oldestDate)) {
                        oldestDate = createdAt;
                        oldestSegment = segmentEntry.getKey();
                        oldestVideoID = videoEntry.getKey();
                        oldestMediaType = mediaEntry.getKey();
                    }
                }
            }
        }

        if (oldestSegment != null && oldestVideoID != null && oldestMediaType != null) {
            VideoData videoData = videos.get(oldestVideoID);
            if (videoData != null) {
                MediaData mediaData = videoData.mediasData.get(oldestMediaType);
                if (mediaData != null) {
                    SegmentData removed = mediaData.segmentsData.remove(oldestSegment);
                    if (removed != null) {
                        freed = removed.getMemoryUsage();
                        usedBytes -= freed;
                    }
                }
            }
        }

        return freed;
    }

    /**
     * Called on the checker's thread when the polled class differs from the last one it saw. A
     * lower class shrinks the budget and frees any excess; a higher class grows the budget and
     * adds pool blocks for the headroom; an equal class changes nothing.
     */
    public final synchronized void onMemoryClassChanged(int newMemoryClass) {
        log("NEW MEMORY CLASS DETECTED : " + newMemoryClass);
        if (newMemoryClass < maxMemoryClass) {
            log("New memory class (" + newMemoryClass + ") lower than the previous one (" + maxMemoryClass + "), deallocating memory");
            long memoryToDealloc;
            maxMemoryBytes = newMemoryClass * 1024 * 1024;
            // Example: usedBytes 41943040 (40 MB) with a new class of 32 gives 41943040 - 33554432
            // = 8388608 bytes to free, which is ceil(8388608 / 15900) = 528 blocks.
            memoryToDealloc = (int) (usedBytes - maxMemoryBytes);
            log("Memory to free : " + memoryToDealloc);

            if (memoryToDealloc > 0)
                deallocateBytes((int) memoryToDealloc);
            maxMemoryClass = newMemoryClass;
            log("Max memory size updated : " + maxMemoryClass);
        } else if (newMemoryClass > maxMemoryClass) {
            log("New memory class (" + newMemoryClass + ") higher than the previous one (" + maxMemoryClass + "), deallocating memory");
            int byteMoreMemoryToAllocate = 0;
            maxMemoryBytes = newMemoryClass * 1024 * 1024;
            // Headroom is the new budget minus bytes already held; if usage already exceeds the
            // new budget, no blocks are added.
            byteMoreMemoryToAllocate = (int) (maxMemoryBytes - usedBytes);
            if (byteMoreMemoryToAllocate > 0)
                allocateMemory(byteMoreMemoryToAllocate);
            maxMemoryClass = newMemoryClass;
            log("Max memory size updated : " + maxMemoryClass);
        }
        log("FINISHING MANAGING NEW MEMORY CLASS : " + newMemoryClass);
    }

    /**
     * Stops the polling and drops the checker; the field is null afterwards, so this is meant to
     * run once per storage.
     */
    public void dispose() {
        memoryClassChecker.stop();
        memoryClassChecker = null;
    }

    /**
     * Polls ActivityManager.getMemoryClass on its own single-thread scheduler and forwards each
     * change to its storage.
     */
    public static class MemoryClassChecker {
        public final ActivityManager activityManager;
        public int memoryClass;
        public ScheduledExecutorService scheduler;
        public final MediaStorage storage;


        public MemoryClassChecker(ActivityManager activityManager, MediaStorage storage) {
            logMessage(storage, "CREATING MEMORY CLASS CHECKER ");
            this.activityManager = activityManager;
            // Keeps the raw device class, which is not the capped value in the storage, so the
            // first change it reports is compared against maxMemoryClass by the storage.
            this.memoryClass = activityManager.getMemoryClass();
            this.storage = storage;
        }

        /**
         * Notifies only when the class differs from the last seen value, then stores the new
         * value, so the storage hears about each change once.
         */
        public final void checkMemoryClass() {
            int newMemoryClass = activityManager.getMemoryClass();
            if (newMemoryClass != memoryClass) {
                System.out.println("Memory class changed: " + newMemoryClass);
                memoryClass = newMemoryClass;
                notifyMemoryClass(storage, newMemoryClass);
            }
        }

        public void start() {
            logMessage(storage, "STARTING MEMORY CLASS CHECKER ");
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // The first check runs immediately, and each later one starts one second after the
            // previous one ends. Each call to start creates a new scheduler, and stop shuts down
            // only the latest one.
            scheduler.scheduleWithFixedDelay(this::checkMemoryClass, 0, 1, TimeUnit.SECONDS);
        }


        public void stop() {
            logMessage(storage, "STOPPING MEMORY CLASS CHECKER ");
            if (scheduler != null && !scheduler.isShutdown()) {
                // shutdown lets a check that is already running finish but schedules no further
                // ones.
                scheduler.shutdown();
            }
        }
    }

    /**
     * Creates any missing level of the hierarchy. Bytes are stored only the first time a quality
     * gets data, and counted in usedBytes when its segment is kept. Later calls just update the
     * storage URL and publish again.
     */
    public synchronized void postData(MediaData.MediaType type, String videoID, double segmentNumber, int quality, byte[] dataSegment, String storage) {
        VideoData videoData = videos.get(videoID);
        if (videoData == null) {
            videoData = new VideoData(videoID);
            videos.put(videoID, videoData);
        }
        MediaData mediaData = videoData.mediasData.get(type);
        if (mediaData == null) {
            mediaData = new MediaData();
            videoData.mediasData.put(type, mediaData);
        }
        SegmentData segmentData = mediaData.segmentsData.get(segmentNumber);
        if (segmentData == null) {
            segmentData = new SegmentData();
            mediaData.segmentsData.put(segmentNumber, segmentData);
        }
        QualityData qualityData = segmentData.qualitiesData.get(quality);
        if (qualityData == null) {
            // The quality's identifier joins the video ID, the segment number as a double and the
            // quality. Example: "v1", 3.0 and 720 give "v1" + "3.0" + "720".
            qualityData = new QualityData(videoID + Double.toString(segmentNumber) + Integer.toString(quality));
            segmentData.qualitiesData.put(quality, qualityData);
        }

        if (qualityData.getData() == null) {
            // Trims before the size check and counts the segment just created. Example: segments 1
            // to 10 are held and 11 is posted, so 11 keys minus a limit of 10 removes segment 1.
            keepNumberSegments(type, videoID, defaultSegmentCount);
            // A segment numbered below the kept ones is removed again at once: its data still
            // goes to the subscribers below, but it is not held, so it takes no memory.
            boolean held = mediaData.segmentsData.containsKey(segmentNumber);
            if (held) deallocateForSegment(videoID, type, dataSegment.length);

            qualityData.registerData(dataSegment);
            if (held) usedBytes += dataSegment.length;
        }
        // Updated on every call, even when the data was already stored.
        qualityData.setStorageUrl(storage);

        factory.getSendVideoData().publishData(type, videoID, segmentNumber, quality, qualityData,
                qualityData.getStorageUrl());
    }

    /**
     * Creates the same hierarchy as postData but adds one received part of a quality. It is not
     * synchronized, it does not trim segments, and it does not change usedBytes or the pool.
     */
    public void postPartialData(MediaData.MediaType type, String videoID, double segmentNumber, int quality,
                                SubVideoData dataSegment, long segmentSize, String storage) {
        VideoData videoData = videos.get(videoID);
        if (videoData == null) {
            videoData = new VideoData(videoID);
            videos.put(videoID, videoData);
        }
        MediaData mediaData = videoData.mediasData.get(type);
        if (mediaData == null) {
            mediaData = new MediaData();
            videoData.mediasData.put(type, mediaData);
        }
        SegmentData segmentData = mediaData.segmentsData.get(segmentNumber);
        if (segmentData == null) {
            segmentData = new SegmentData();
            mediaData.segmentsData.put(segmentNumber, segmentData);
        }
        QualityData qualityData = segmentData.qualitiesData.get(quality);
        if (qualityData == null) {
            qualityData = new QualityData(videoID + Double.toString(segmentNumber) + Integer.toString(quality),
                    segmentSize);
            segmentData.qualitiesData.put(quality, qualityData);
        }

        // A negative size means the size is unknown; otherwise the recorded size only grows.
        // Example: recorded 500000 and posted 480000 keeps 500000.
        if (qualityData.getSize() < 0 || segmentSize > qualityData.getSize()) {
            qualityData.setSize(segmentSize);
        }

        // Parts are collected as they arrive; getDataMissing later works out the gaps between
        // them.
        qualityData.addSubData(dataSegment);
        qualityData.setStorageUrl(storage);

        factory.getSendVideoData().publishData(type, videoID, segmentNumber, quality, qualityData,
                qualityData.getStorageUrl());
    }

    /**
     * Records only the announced size and storage URL for a quality, with no bytes, then publishes
     * it. The size follows the same rule as postPartialData: it is set when unknown and otherwise
     * only grows.
     */
    public void postPartialDataSize(MediaData.MediaType type, String videoID, double segmentNumber, int quality,
                                    long segmentSize, String storage) {
        VideoData videoData = videos.get(videoID);
        if (videoData == null) {
            videoData = new VideoData(videoID);
            videos.put(videoID, videoData);
        }
        MediaData mediaData = videoData.mediasData.get(type);
        if (mediaData == null) {
            mediaData = new MediaData();
            videoData.mediasData.put(type, mediaData);
        }
        SegmentData segmentData = mediaData.segmentsData.get(segmentNumber);
        if (segmentData == null) {
            segmentData = new SegmentData();
            mediaData.segmentsData.put(segmentNumber, segmentData);
        }
        QualityData qualityData = segmentData.qualitiesData.get(quality);
        if (qualityData == null) {
            qualityData = new QualityData(videoID + Double.toString(segmentNumber) + Integer.toString(quality),
                    segmentSize);
            segmentData.qualitiesData.put(quality, qualityData);
        }

        if (qualityData.getSize() < 0 || segmentSize > qualityData.getSize()) {
            qualityData.setSize(segmentSize);
        }

        qualityData.setStorageUrl(storage);

        factory.getSendVideoData().publishData(type, videoID, segmentNumber, quality, qualityData,
                qualityData.getStorageUrl());
    }

    /**
     * Returns null as soon as any level of video, type, segment or quality is missing. The stored
     * object is returned as is, so callers share it with the storage.
     */
    public QualityData getData(MediaData.MediaType type, String videoID, double segmentNumber, int quality) {
        VideoData videoData = videos.get(videoID);
        if (videoData == null) return null;
        MediaData mediaData = videoData.mediasData.get(type);
        if (mediaData == null) return null;
        SegmentData segmentData = mediaData.segmentsData.get(segmentNumber);
        if (segmentData == null) return null;
        QualityData qualityData = segmentData.qualitiesData.get(quality);
        if (qualityData == null) return null;

        return qualityData;
    }

    /**
     * Returns null when any level is missing or when the quality already has non-empty full data.
     * Otherwise it returns the byte ranges, inclusive at both ends, not covered by received parts.
     */
    public ArrayList<Range> getDataMissing(MediaData.MediaType type, String videoID, double segmentNumber, int quality) {
        VideoData videoData = videos.get(videoID);
        if (videoData == null) return null;
        MediaData mediaData = videoData.mediasData.get(type);
        if (mediaData == null) return null;
        SegmentData segmentData = mediaData.segmentsData.get(segmentNumber);
        if (segmentData == null) return null;
        QualityData qualityData = segmentData.qualitiesData.get(quality);
        if (qualityData == null) return null;

        if (qualityData.getData() == null || qualityData.getData().length <= 0) {

            long size = qualityData.getSize();

            ArrayList<SubVideoData> subData = qualityData.getSubData();

            ArrayList<Range> missingData = new ArrayList<Range>();

            long lastPos = 0;

            // Sorts the list that getSubData returns by SubVideoData's natural order; the gap scan
            // below is correct only if that order goes by ascending start offset.
            Collections.sort(subData);

            for (SubVideoData sub : subData) {
                if (lastPos < sub.getStart()) {
                    // Example: size 1000 with parts starting at 0 (300 bytes) and 500 (300 bytes)
                    // gives the ranges 300 to 499 and then 800 to 999.
                    missingData.add(new Range(lastPos, sub.getStart() - 1));
                }
                if (lastPos > sub.getStart()) {
                    Log.wtf("DRARIBEX", "[VIDEO_STORAGE] data composée bizarrement, mais ça ne doit pas arriver");
                }
                // A part holds size bytes from its start, so the next missing byte follows them.
                lastPos = Math.max(lastPos, sub.getStart() + sub.getSize());
            }

            // With an unknown, negative size, no trailing range is added, and only the gaps
            // between parts are reported.
            if (lastPos < size) {
                missingData.add(new Range(lastPos, size - 1));
            }

            return missingData;

        } else {
            return null;
        }
    }

    /**
     * Returns the first held segment number greater than or equal to the one asked for, in key
     * array order; that is the smallest such number only if the map gives its keys in ascending
     * order. It returns -1 when none qualifies or the video or type is missing.
     */
    public double getFirstAfter(MediaData.MediaType type, String videoID, double segmentNumber) {
        Double[] segments = getListOfSegment(videoID, type);

        for (double segment : segments) {
            if (segment >= segmentNumber) {
                return segment;
            }
        }
        return -1;
    }

    /**
     * For each held segment strictly after segmentnumber, maps each quality to its recorded size.
     * Example: held 3.0, 4.0 and 5.0 with segmentnumber 4 gives only 5.0.
     */
    public HashMap<Double, HashMap<Integer, Long>> getSegmentsList(MediaData.MediaType type, String videoID,
                                                                   long segmentnumber) {
        HashMap<Double, HashMap<Integer, Long>> segments_list = null;
        VideoData videoData = videos.get(videoID);
        if (videoData == null) return null;
        MediaData mediaData = videoData.mediasData.get(type);
        if (mediaData == null) return null;

        segments_list = new HashMap<Double, HashMap<Integer, Long>>();
        Double[] segments_number = getListOfSegment(videoID, type);

        for (double segment : segments_number) {
            SegmentData segmentData = mediaData.segmentsData.get(segment);

            // Skips keys that disappeared after the snapshot, as well as the current segment and
            // earlier ones.
            if (segmentData == null || segment <= segmentnumber) continue;

            HashMap<Integer, Long> quality_and_sizes = new HashMap<Integer, Long>();

            for (HashMap.Entry<Integer, QualityData> entry : segmentData.qualitiesData.entrySet()) {

                QualityData qualityData = entry.getValue();

                if (qualityData == null) continue;

                quality_and_sizes.put(entry.getKey(), qualityData.getSize());
            }

            segments_list.put(segment, quality_and_sizes);
        }
        // Returns null instead of an empty map when no later segment is held, or when the video or
        // type is missing.
        return !segments_list.isEmpty()?segments_list:null;
    }

    /**
     * Drops the lowest-numbered segments of one video and type until at most the limit remain,
     * subtracting each removed segment's memory usage from usedBytes. A number of zero or less
     * falls back to defaultSegmentCount; when already at or under the limit, the count is zero or
     * negative and nothing is removed.
     */
    public void keepNumberSegments(MediaData.MediaType type, String videoID, int number) {
        VideoData videoData = videos.get(videoID);
        if (videoData == null) return;
        MediaData mediaData = videoData.mediasData.get(type);
        if (mediaData == null) return;

        int segmentLimit = number > 0 ? number : defaultSegmentCount;
        Set<Double> allSegments = mediaData.segmentsData.keySet();

        LinkedList<Double> segments = new LinkedList<>(allSegments);
        Collections.sort(segments);

        int deletionCount = segments.size() - segmentLimit;
        for (int i = 0; i < deletionCount; i++) {
            // The list is sorted ascending, so removeFirst always takes the lowest segment number
            // left.
            double oldest = segments.removeFirst();
            SegmentData old = mediaData.segmentsData.get(oldest);
            if (old != null) {
                usedBytes -= old.getMemoryUsage();
            }
            mediaData.segmentsData.remove(oldest);
        }
    }

    /**
     * Removes one quality only; the segment entry stays even if it has no qualities left. Full
     * data it held is subtracted from usedBytes.
     */
    public synchronized void deleteQuality(String videoID, MediaData.MediaType type, int quality, double segment) {
        VideoData videoData = videos.get(videoID);
        if (videoData == null) return;

        MediaData mediaData = videoData.mediasData.get(type);
        if (mediaData == null) return;

        SegmentData segmentData = mediaData.segmentsData.get(segment);
        if (segmentData == null) return;

        QualityData removed = segmentData.qualitiesData.remove(quality);
        if (removed != null && removed.getData() != null) usedBytes -= removed.getData().length;
    }

    /**
     * Returns a snapshot array of the segment numbers, or an empty array, never null, when the
     * video or type is missing.
     */
    public Double[] getListOfSegment(String videoID, MediaData.MediaType type) {
        Double[] segments_number = new Double[0];
        VideoData videoData = videos.get(videoID);
        if (videoData != null) {
            MediaData mediaData = videoData.mediasData.get(type);
            if (mediaData != null) {
                segments_number = mediaData.segmentsData.keySet().toArray(new Double[0]);
            }
        }

        return segments_number;
    }

    /**
     * Replaces the segment tree and restores the default segment count; usedBytes, the block pool
     * and the checker are left as they are.
     */
    public void reset() {
        videos = new ConcurrentHashMap<>();
        defaultSegmentCount = 10;
    }

    /**
     * Static entry points that let the nested checker log through its storage and pass on class
     * changes; notifyMemoryClass runs onMemoryClassChanged on the checker's thread while holding
     * the storage's lock.
     */
    public static void logMessage(MediaStorage storage, String message) {
        storage.log(message);
    }

    public static void notifyMemoryClass(MediaStorage storage, int memoryClass) {
        storage.onMemoryClassChanged(memoryClass);
    }
}
