/*
 * A 37-cell board snapshot, paired with the id of the player who made it.
 */
package com.alrorex.shologuti.gamelog;

public class LogMove{
    
    public int[] state = new int[37];
    public int playerId;
    public LogMove(int[] state, int playerId){
        // Copies into this object's own array, so the input needs at least 37 entries.
        for (int i = 0; i < this.state.length; i++) {
            this.state[i] = state[i];
        }
        this.playerId = playerId;
    }
    @Override
    public String toString(){
        String str = playerId + ":";
        for (int i = 0; i < state.length; i++) {
            str += state[i];
        }
        return str;
    }
}
