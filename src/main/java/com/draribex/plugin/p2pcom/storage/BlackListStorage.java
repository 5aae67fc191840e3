package com.draribex.plugin.p2pcom.storage;

import com.draribex.plugin.utils.MyLogger;
import com.draribex.plugin.utils.P2PFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Classe de stockage de la liste noire
 */
public class BlackListStorage {

    /**
     * Lifetime of an entry in seconds. The constructor sets it to 600, which is 10 minutes.
     */
    public int expirySeconds;

    /**
     * factory qu'on l'on partage
     */
    public P2PFactory factory;

    /**
     * logger qu'on l'on partage
     */
    public MyLogger logger;

    /**
     * listes des ID des pairs en liste noire
     */
    public ConcurrentHashMap<String, Date> blackList;

    /**
     * constructeur de instance de stockage de la liste noire
     * @param factory factory que l'on partage
     */
    public BlackListStorage(P2PFactory factory) {
        this.expirySeconds = 10*60;
        this.factory = factory;
        this.logger = factory.myLogger();
        this.blackList = new ConcurrentHashMap<String, Date>();
    }

    /**
     * Fonction appelé à chaque lecture du stockage de la liste noire
     * Supprime les éléments expiré (plus vieux que 10 minutes)
     */
    public void eraseOld() {
        ArrayList<String> toDelete= new ArrayList<String>();

        Iterator<Map.Entry<String, Date>> iter = blackList.entrySet().iterator();
        Date now = new Date();

        while (iter.hasNext()) {
            Map.Entry<String, Date> entry = iter.next();
            Date time = entry.getValue();

            // Age is measured in milliseconds, and the 1000L keeps the product in long arithmetic.
            // An entry exactly 600 s old already counts as expired (>=).
            if (now.getTime() - time.getTime() >= (expirySeconds*1000L)) {
                toDelete.add(entry.getKey());
            }
        }

        for(String k : toDelete) {
            blackList.remove(k);
        }
    }

    /**
     * récuperer les pairs mis en liste noire
     * @return la liste noire
     */
    public String[] getBlackList() {
        // Expired entries are purged first, so the array holds only peers added within the last
        // expirySeconds.
        eraseOld();
        return blackList.keySet().toArray(new String[0]);
    }

    /**
     * tester si un pair est sur la liste noire
     * @param peerID pair à tester
     * @return si le pair est dans la liste noire
     */
    public boolean hasInBlacklist(String peerID) {
        eraseOld();
        return blackList.containsKey(peerID);
    }

    /**
     * Ajouter un pair à la liste noire
     * @param peerID pair à ajouter à la liste noire
     */
    public void putBlackList(String peerID) {
        // Adding a peer that is already listed re-stamps it, which restarts its expiry.
        blackList.put(peerID, new Date());
    }

    /**
     * reset the object
     */
    public void reset() {
        blackList.clear();
    }
}
