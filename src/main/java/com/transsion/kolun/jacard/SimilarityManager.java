/*
 * Remembers recent messages per identification key and reports the most similar earlier message
 * for each new one. checkSimilarity looks up or creates a SimilarList in an LRU cache of 30 keys.
 * It then drops expired entries, scores the new message against those that remain, and afterwards
 * stores the new message as an entry. Each SimilarList method locks on the list itself, and a list
 * keeps at most five entries, evicting the oldest first.
 */
package com.transsion.kolun.jacard;

import android.util.LruCache;

import com.transsion.kolun.SlotLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SimilarityManager {


    public static class SimilarList extends ArrayList<SimilarityBean> {
        //三小时的毫秒数
        static final Long EXPIRED_TIME = 1000 * 60 * 60 * 3L;

        /**
         * Keeps an entry only while its age is under its own lifetime. With the default three
         * hours, an entry created two hours ago stays and one created three hours ago is dropped.
         */
        public synchronized void filterExpired(){
            long activityTime =  System.currentTimeMillis();
            List<SimilarityBean> collect = stream().filter(item ->  (activityTime - item.getCreateTime()) < item.getLifetime()).collect(Collectors.toList());
            clear();
            addAll(collect);
        }

        /**
         * Returns the highest-scoring entry with flag set to true; on a tie the earlier entry
         * wins. Every scored entry has its result overwritten as it becomes the best so far.
         * Entries whose scoring throws are logged and skipped. An empty list yields a fresh bean
         * with an empty message and flag false.
         */
        public synchronized SimilarityBean similar(String bodyPart) {
            SimilarityBean result = null;
            for (SimilarityBean entry : this) {
                try {
                    if(null == entry){
                        continue;
                    }
                    double similar = SimilarityCalculator.getInstance().similarity(bodyPart, entry.getMessage());
                    if(result == null){
                        entry.setResult(similar);
                        result = entry;
                    } else if(similar > result.getResult()){
                        entry.setResult(similar);
                        result = entry;
                    }
                } catch (Exception e) {
                    SlotLog.e("SimilarityBean","similar err:",e);
                }
            }
            if(null == result){
                result = emptyBean();
            }else {
                result.setFlag(true);
            }
            return result;
        }

        /**
         * With five entries already present, index 0, the oldest insertion, is removed before the
         * new one is appended.
         */
        @Override
        public synchronized boolean add(SimilarityBean entry) {
            boolean bool;
            int maxSize = 5;
            if (this.size() < maxSize) {
                bool = super.add(entry);
            } else {
                this.remove(0);
                bool = super.add(entry);
            }
            return bool;
        }
    }

    /**
     * Holds at most 30 identification keys; the least recently used key's whole history is evicted
     * when a 31st is added.
     */
    private LruCache<String, SimilarList> cache = new LruCache<>(30);

    /**
     * The order matters: the new message is compared before it is added, so it is never matched
     * against itself, and it is stored even when nothing similar was found.
     */
    public SimilarityBean checkSimilarity(String message, String identification, String uuid, long lifetime) {
        SimilarList entries = cache.get(identification);
        if(entries == null){
            entries = new SimilarList();
            cache.put(identification, entries);
        }
        entries.filterExpired();
        SimilarityBean result = entries.similar(message);
        SimilarityBean similarityBean = new SimilarityBean(message, identification, 0, false, System.currentTimeMillis() ,uuid, lifetime);
        entries.add(similarityBean);
        return result;
    }

    private static SimilarityBean emptyBean() {
        return new SimilarityBean("","",0,false);
    }

    private static volatile SimilarityManager instance = null;

    public static SimilarityManager getInstance(){
        if(instance == null){
            synchronized (SimilarityManager.class){
                if(instance == null){
                    instance = new SimilarityManager();
                }
            }
        }
        return instance;
    }

}
