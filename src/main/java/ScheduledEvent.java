/*
 * Timed game event whose fields are saved and loaded in one fixed order. update is called with the
 * current time. Once past startTime it calls activate until that succeeds, and after startTime +
 * duration it calls deactivate and returns true. activate and deactivate switch on type and change
 * GameCore.game. Type 6 sets or clears ranges of modifiers by subtype. getArg supplies 20
 * positional values that format passes with the title text to GameCanvas.formatString.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScheduledEvent {
   
    /**
     * Indexed by type in getIcon, so type must be 0 to 5 when getIcon(10) is called.
     */
    public static final short[] iconIds = { -1, 5388, 5417, 5407, 5384, -1 };
    // meta 
    public int     	 itemId;
    public boolean 	 enabled;
    public boolean 	 started;
    public boolean 	 repeat;
    public boolean 	 finished;
    // data
    public byte   type;
    public byte   subtype;
    public byte   slot;
    public long 	     startTime;
    public long 	     duration;
    public int     spriteIndex;
    public int     textIndex;
    public int     titleIndex;
    public int     nameIndex;
    public byte  target;
    
    static final boolean isTypeSix(int type) {
        return 6 == type;
    }
    
    static final boolean isSpecialType(int type) {
        return 6 == type;
    }
    
    /**
     * Types 1 to 4.
     */
    static final boolean isCommandType(int type) {
        return type == 3 || type == 4 || type == 2 || type == 1;
    }
    
    /**
     * Type 6 already fails isCommandType, so only started, enabled, unfinished events of types 1
     * to 4 pass.
     */
    final boolean isActivatable() {
        return started && enabled &&
               !isSpecialType(type) && isCommandType(type) && !finished;
    }
    
    final boolean isShown() {
        return enabled && !isSpecialType(type);
    }

    /**
     * -1 marks an absent index; getArg checks for it before any lookup.
     */
    ScheduledEvent() {
        itemId 		 = -1;
        enabled      = false;
        started      = false;
        repeat		 = false;
        finished     = false;
        
        type         = 0;
        subtype      = 0;
        slot         = 0;
        startTime    = 0;
        duration     = 0;
        spriteIndex  = -1;
        textIndex    = -1;
        titleIndex   = -1;
        nameIndex    = -1;
        target       = -1;        
    }
    
    /**
     * Field order must match writeTo. finished is not stored and keeps its current value.
     */
    final void readFrom(DataInputStream input) throws IOException {
        itemId = input.readInt();
        enabled = input.readBoolean();
        started = input.readBoolean();
        repeat = input.readBoolean();
        
        type = input.readByte();
        subtype = input.readByte();
        slot = input.readByte();
        startTime = input.readLong();
        duration = input.readLong();
        spriteIndex = input.readInt();
        textIndex = input.readInt();
        titleIndex = input.readInt();
        nameIndex = input.readInt();
        target = input.readByte();
    }
    
    final void writeTo(DataOutputStream output) throws IOException {
        output.writeInt(itemId);
        output.writeBoolean(enabled);
        output.writeBoolean(started);
        output.writeBoolean(repeat);
        
        output.writeByte(type);
        output.writeByte(subtype);
        output.writeByte(slot);
        output.writeLong(startTime);
        output.writeLong(duration);
        output.writeInt(spriteIndex);
        output.writeInt(textIndex);
        output.writeInt(titleIndex);
        output.writeInt(nameIndex);
        output.writeByte(target);
    }
    
    /**
     * Evaluates all 20 arguments whether or not the title uses them, so subtype and slot must be
     * valid indexes into subtypeNames, slotNames and slotStates.
     */
    final Object[] buildArgs() {
        final Object[] args = new Object[20];
        
        for (int i = 0; i < 20; i++)
            args[i] = getArg(i);
        
        return args;
    }
    
    final Object getArg(int i) {
        final GameCore gm = GameCore.game;
        
        switch (i) {
        case 0:
            return gm.getNameText();
        case 1:
            return gm.subtypeNames[subtype];
        case 2:
            return gm.slotNames[slot];
        case 3:
            // Date only: -1 leaves out hour and minute. Case 4 does the opposite.
            return gm.formatDateTime(GameCore.dayOf(startTime),        GameCore.monthOf(startTime),        -1, -1);
        case 4:
            return gm.formatDateTime(-1,                       -1,                           GameCore.hourOf(startTime),     GameCore.minuteOf(startTime));
        case 5:
            // Field 2 of the record is an offset into texts from 103. Cases 7 and 18 use fields 3
            // and 1 with bases 238 and 244.
            return -1 == spriteIndex ? null : gm.getText(103 + gm.getRecord(spriteIndex)[2]);
        case 6:
            return -1 == spriteIndex ? null : gm.getRecordName(spriteIndex);
        case 7: 
            return -1 == spriteIndex ? null : gm.getText(238 + gm.getRecord(spriteIndex)[3]);
        case 8: 
            // Unlike its neighbours, this passes spriteIndex even when it is -1.
            return gm.getRecordLabel(spriteIndex);
        case 9:
            return -1 == spriteIndex ? null : Integer.toString(gm.getRecord(spriteIndex)[19]);
        case 10:
            return gm.getText(231 + type);
        case 11:
            return -1 == nameIndex ? null : gm.getText(nameIndex);
        case 12:
            // Cases 12 and 13 show the end time, startTime + duration.
            return gm.formatDateTime(GameCore.dayOf(startTime + duration),  GameCore.monthOf(startTime + duration),  -1, -1);
        case 13:
            return gm.formatDateTime(-1,                           -1,                    GameCore.hourOf(startTime + duration),   GameCore.minuteOf(startTime + duration));
        case 14:
            // Only type 6 events have a target name.
            return 6 == type ? gm.getTargetName(target) : null;
        case 15:
            // Field 1 of the slot's state picks between two texts. Case 16 uses another pair.
            return gm.slotStates[slot][1] == 1 ? gm.getText(182) : gm.getText(183);
        case 16:
            return gm.slotStates[slot][1] == 1 ? gm.getText(180) : gm.getText(181);
        case 17:
            return gm.getDisplayMode() == 1 ? gm.getText(184) : gm.getText(185);            
        case 18:
            return -1 == spriteIndex ? null : gm.getText(244 + gm.getRecord(spriteIndex)[1]);
        case 19:
            return -1 == textIndex ? null : gm.slotNames[textIndex];
        }
        
        return null;
    }
    
    /**
     * Only argument 10, the type text, has an icon.
     */
    final short getIcon(int i) {
        switch (i) {
        case 10:
            return iconIds[type];
        }
        return -1;
    }
    
    final String format() {
        // Returns null when the event has no title.
        return -1 == titleIndex ? null : GameCanvas.formatString(GameCore.game.getText(titleIndex), buildArgs());
    }
    
    /**
     * With startTime 100 and duration 50, activation is tried from time 101 and deactivation runs
     * at 151. Comparisons are strict, so nothing happens at exactly 100 or 150. started is not
     * cleared, so each later call deactivates again and returns true.
     */
    final boolean update(long currentTime) {
        if (currentTime > startTime) {
            if (!started) {
                // activate returns false for a disabled type 1 or an unknown type, so it is tried
                // again on the next update.
                started = activate();
            }
            
            if (started) {
                if (currentTime > startTime + duration) {
                    deactivate();

                    return true;
                }
            } else {
                return false;
            }
        }

        return false;
    }
    
    /**
     * Returns whether the event now counts as started. Types 3 and 6 end with break, which reaches
     * the final return true.
     */
    protected final boolean activate() {
        switch (type) {
        case 1:
            if (enabled) {
                // Records which event is running before starting it.
                GameCore.game.activeItemId = itemId;
                GameCore.game.startEvent(this);
                
                return true;
            }
            return false;
        case 2:
            GameCore.game.setEventRunning(true);
            
            return true;
        case 3:
            GameCore.game.commandItemId = itemId;
            break;
        case 4:
            GameCore.game.prepareTask();
            GameCore.game.taskItemId = itemId;
            
            return true;
        case 6:
            if (subtype == 3) {
                // Subtype 3 sets modifiers 0 to 4, and subtype 6 sets 10 to 21, to 100. deactivate
                // resets the same ranges to 0.
                for (int i = 0; i <= 4; i++)
                    GameCore.game.modifiers[i] = 100;
                
                return true;
            } else
            if (subtype == 6) {
                for (int i = 10; i <= 21; i++)
                    GameCore.game.modifiers[i] = 100;
                
                return true;
            }
            break;
        default:
            return false;
        }
        
        return true;
    }
    
    /**
     * Undoes activate for each type.
     */
    protected final void deactivate() {
        switch (type) {
        case 1:
            if (enabled) {
                // 0 clears the running event id that activate set.
                GameCore.game.activeItemId = 0;
                GameCore.game.endEvent(this, repeat);
                
                return;
            }
            break;
        case 2:
            GameCore.game.setEventRunning(false);
            
            return;
        case 3:
            GameCore.game.commandItemId = 0;
            // Shows the message and switches to state 5 only for an enabled, non-repeating event.
            GameCore.game.completeCommand(spriteIndex);
            
            if (!repeat && enabled) {
                GameCore.game.showMessage(0, 216, 198, -1);
                GameCore.game.setState(5, -1, 0, Integer.MAX_VALUE);
                GameCore.game.refreshState();
            } else {
                return;
            }
            break;
        case 4:
            GameCore.game.finishTask(spriteIndex, repeat);
            GameCore.game.taskItemId = 0;
            
            // Here the test is on nameIndex being 0, not on enabled.
            if (!repeat && nameIndex == 0) {
                GameCore.game.showMessage(0, 217, 199, -1);
                GameCore.game.setState(5, -1, 0, Integer.MAX_VALUE);
                GameCore.game.refreshState();
            } else {
                return;
            }
            break;
        case 6:
            if (subtype == 3) {
                for (int i = 0; i <= 4; i++) {
                    GameCore.game.modifiers[i] = 0;
                }
            } else {
                if (subtype == 6) {
                    for (int i = 10; i <= 21; i++) {
                        GameCore.game.modifiers[i] = 0;
                    }
                }
            }
            
            // Type 6 events take themselves out of the game once their modifiers are reset.
            GameCore.game.removeEvent(this);
            
            return;
        }
    }
}
