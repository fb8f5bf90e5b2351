/*
 * Keeps board snapshots on an undo stack and a redo stack. Undo and redo move a whole run of one
 * player's consecutive snapshots between the stacks at once. Recording a new move discards
 * anything that could be redone.
 */
package com.alrorex.shologuti.gamelog;

import java.util.Stack;

public class LogMoveHandler{
    private Stack<LogMove> undoStack = new Stack<LogMove>();
    private Stack<LogMove> redoStack = new Stack<LogMove>();
    private String TAG = "@LogMoveHandler";
    
    public LogMoveHandler(){
        clearLog();
    }
    
    public void clearLog(){
        undoStack.clear();
        redoStack.clear();
    }
    
    public boolean isEmpty(){
        return undoStack.isEmpty();
    }
    public void addNewMove(int[] state, int playerId){
        // A new move starts a new branch, so the old redo entries no longer apply.
        redoStack.clear();
        undoStack.push(new LogMove(state, playerId));
        
    }
    
    public LogMove undo(){
        LogMove lm = null;
        int count = undoStack.size() - 1;
        // This read is outside the try, so the stack must be non-empty; call canUndo first.
        int lastPlayer = undoStack.get(count).playerId;
        try { // Moving back all consecutive moves of the last player
            // E.g. undo stack A(p1), B(p2), C(p2) with C on top: C and then B move to redo, and B,
            // the oldest of the run, is returned.
            while(!undoStack.isEmpty() 
                    && lastPlayer == undoStack.get(count).playerId) {
                lm = undoStack.pop();
                count = undoStack.size() - 1;
                redoStack.push(lm);
            }
        } catch (Exception ex) {}
        return lm;
    }
    public LogMove redo(){
        LogMove lm = null;
        int count = redoStack.size() - 1;
        // The redo stack must be non-empty here; call canRedo first.
        int lastPlayer = redoStack.get(count).playerId;
        
        try { // Moving forward all consecutive moves of the last player
            while(!redoStack.isEmpty() 
                    && lastPlayer == redoStack.get(count).playerId) {
                lm = redoStack.pop();
                count = redoStack.size() - 1;
                undoStack.push(lm);
            }
        } catch (Exception ex) {}
        return lm;
    }
    public boolean canRedo(){
        return !redoStack.isEmpty();
    }
    public boolean canUndo(){
        return !undoStack.isEmpty();
    }
}
