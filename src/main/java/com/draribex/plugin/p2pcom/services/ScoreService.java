/*
 * Turns each peer's reported position, st, buffer and resource figures into one integer score by
 * summing four fixed step tables. PeerSelectionService calls computeScore after each video answer
 * that updates these figures, and resetScores clears the scores.
 */
package com.draribex.plugin.p2pcom.services;

import com.draribex.plugin.p2pcom.storage.OtherPeerInfosStorage;
import com.draribex.plugin.p2pcom.storage.PeerListStorage;
import com.draribex.plugin.utils.P2PFactory;

import java.util.Map;

public class ScoreService {

    public final P2PFactory factory;

    public ScoreService(P2PFactory factory) {
        this.factory = factory;
    }

    /**
     * Peers for which hasPeerScore is false keep their current score. For example, pos 2, st 1,
     * buf 20, resources 3 and ip 0 give 25 - 5 - 10 + 0 = 10.
     */
    public void computeScore(){
        PeerListStorage list = this.factory.getPeerListStorage();
        for(OtherPeerInfosStorage peer : list.getListPeerInfos()){
            if(peer.hasPeerScore()){
                int score = 0;
                int pos = peer.getPeerPosScore();
                int st = peer.getPeerStScore();
                int buf = peer.getPeerbuffScore();
                int resources = peer.getPeerRessourceScore();
                int ip = peer.getIP();
                score += computePosScore(pos);
                score += computeStScore(st);
                score += computeBuffScore(buf);
                score += computeRessourceScore(resources, ip);
                peer.updatePeerScore(score);
            }
        }
    }

    public void resetScores(){
        PeerListStorage list = this.factory.getPeerListStorage();
        for(Map.Entry<String, OtherPeerInfosStorage> el: list.getPeerList().entrySet()){
            el.getValue().removeScore();
        }
    }

    /**
     * Any pos above 2, and any negative pos, gets the top value 50.
     */
    public final int computePosScore(int pos){
        if(pos == 0) {
            return -25;
        }else if(pos == 1) {
            return 0;
        }else if(pos == 2) {
            return 25;
        }else {
            return 50;
        }
    }

    /**
     * Each st unit costs 5 points, for example 3 gives -15; negative values count as 0.
     */
    public final int computeStScore(int st){
        if(st >= 0) return st * -5;
        return 0;
    }

    /**
     * The penalty is the shortfall below 30, for example 12 gives -18; 30 or more costs nothing.
     */
    public final int computeBuffScore(int buf){
        if(buf < 30) return buf - 30;
        return 0;
    }

    /**
     * ip 1 with at least one resource gets 51 whatever the count. Otherwise 0 or 1 gives -25, 2
     * gives -10, and 3 or more gives 0.
     */
    public final int computeRessourceScore(int resources, int ip){
        if(ip == 1 && resources >= 1) return 51;
        if(resources<=1) return -25;
        if(resources<=2) return -10;
        return 0;
    }
}
