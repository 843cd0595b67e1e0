import java.io.DataInputStream;
import java.io.IOException;

/**
 * Fields are filled by readHeader; readField sets one bit of abilities per field tag it has read.
 */
public final class UnitDef {
    public short health;
    public byte    group = -1;
    public byte    shape;
    public int     radius;
    public int     halfHeight;
    
    // filled by readField or copied from a base definition
    public short  layerSprite = -1;
    public byte   drawLayer;
    public int[][] ranges;
    public int    speed;
    public int    defaultFlags;
    public int    flags;
    public int[]   stats;
    public int[][] activityArgs;
    public int[]   items = null;
    public byte  mode;
    public int[]   doorOffsets;
    public int[]   lineStyle;
    public int     spriteIndex;  
    public int abilities;
    
    public static int[] animModes;
    public static int[] stateFlags;
    
    UnitDef() { }
    
    /**
     * Copies array references, not contents, so a definition and its base share the same arrays.
     * readField replaces arrays with new ones instead of writing into them, so the base is left
     * unchanged. group, health, flags, defaultFlags, shape, radius, halfHeight and spriteIndex are not copied.
     */
    public final void copyFrom(UnitDef src) {
        abilities = src.abilities;
        ranges  = src.ranges;
        drawLayer = src.drawLayer;
        layerSprite = src.layerSprite;
        speed   = src.speed;
        activityArgs = src.activityArgs;
        stats   = src.stats;
        items   = src.items;
        mode    = src.mode;
        lineStyle   = src.lineStyle;
        doorOffsets   = src.doorOffsets;
    }
    
    /**
     * The format is a signed short count followed by that many int pairs: a state's animation mode
     * and its flags. Both static arrays are replaced on every call.
     */
    public static final void loadTable(DataInputStream input) throws IOException {
        short length;
        
        animModes = new int[length = input.readShort()];
        stateFlags = new int[length];
        
        for (int i = 0; i < length; i++) {
            animModes[i] = input.readInt();
            stateFlags[i] = input.readInt();
        }
    }
    
    /**
     * The base definition is copied before this record's own fields are read, so every field read
     * afterwards overrides the inherited value.
     */
    public final void readHeader(DataInputStream input) throws IOException {
        group = (byte)input.readInt();
        
        int id;
        // An id of -1 means there is no base definition to copy.
        if (-1 != (id = input.readInt())) {
            copyFrom(GameCore.game.getUnitDef(id));
        }
        
        health   = input.readShort();
        flags  = input.readInt();
        defaultFlags  = input.readInt();
        shape   = (byte)input.readInt();
        radius = input.readInt();
        halfHeight  = input.readInt();
        
        short length = input.readShort();
        
        // Each field starts with an unsigned tag byte that selects a case in readField.
        for (int i = 0; i < length; i++) {
            readField(input, input.readUnsignedByte());
        }
    }
    
    /**
     * An unknown tag reads no further bytes but still sets its bit in abilities.
     */
    protected final void readField(DataInputStream input, int type) throws IOException {
        switch (type) {
        case 0:
            drawLayer = (byte)input.readInt();
            layerSprite = input.readShort();
            ranges  = new int[input.readShort()][];
            
            for (int i = 0; i < ranges.length; i++) {
                ranges[i] = new int[3];
                
                for (int j = 0; j < 3; j++) {
                    ranges[i][j] = input.readInt();
                }
                
                // A stored 0 in the third slot becomes Integer.MAX_VALUE.
                if (ranges[i][2] == 0) {
                    ranges[i][2] = Integer.MAX_VALUE;
                }
            }
            break;
        case 3:
            speed = input.readInt();
            break;
        case 4:
            stats = new int[7];
            
            for (int i = 0; i < 7; i++) {
                stats[i] = input.readInt();
            }
            
            activityArgs = new int[input.readShort()][2];
            
            for (int i = 0; i < activityArgs.length; i++) {
                for (int j = 0; j < 2; j++) {
                    activityArgs[i][j] = input.readInt();
                }
            }
            break;
        case 5:
            spriteIndex = input.readInt();
            break;
        case 6:
            mode = (byte) input.readInt();
            break;
        case 7:
            lineStyle = new int[3];
            lineStyle[0] = input.readInt();
            lineStyle[1] = input.readInt();
            // The third value is stored on the stream as a signed short and widened to an int.
            lineStyle[2] = input.readShort();
            break;
        case 8:
            items = new int[4];
            
            for (int i = 0; i < 4; i++) {
                items[i] = GameCore.game.resolveItem(input.readInt());                                
            }
            break;
        case 9:
            doorOffsets = new int[3];
            
            for (int i = 0; i < 3; i++) {
                doorOffsets[i] = input.readInt();
            }
            break;
        default:
            break;
        }
        
        // Java masks the shift count to 5 bits, so tag 35 sets the same bit as tag 3.
        abilities |= 1 << type;
    }
    
    public final boolean isHidden() {
        // Tests bit 7 of flags.
        return 0 != (flags & 0x80);
    }
}
