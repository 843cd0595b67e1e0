/*
 * Runs one entity's behaviour each tick and draws it by layer. update() runs each enabled ability
 * bit in a fixed order: target selection and interactions, collision sliding, waypoint movement,
 * the nearby alert, swinging, animation and the door. It then records the state and heading so the
 * next tick can detect changes. draw() checks the same bits for each layer. An interaction with a
 * target runs as a phase machine in updateAction, where 0 is idle, 1 to 999 is in progress, and
 * 1000, or a drop back to 0, ends it through endAction. The methods share pos, prevPos, waypoints,
 * elapsed and counter, and every unit shares the static scratch arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A single entity on the field: player unit, enemy, NPC, prop, or projectile.
 */
public final class GameUnit {

    /**
     * Definition that supplies ranges, radius, speed, health, abilities and group. It must be set
     * through init before update, draw or most helpers run, since they all read it; applyCommand
     * kind 12 can swap it while the unit is live.
     */
    public UnitDef unitType;
    /**
     * Identifier passed to postEvent and compared with the game's pendingId; it stays -1 until
     * init assigns it.
     */
    public int index = -1;
    /** Team id. */
    public byte team;
    /** Current hit points. */
    public short health;
    /** Behaviour flags. */
    public int flags;
    /** Enabled ability bits. */
    public int abilities;

    /** Effect slot, -1 when none. */
    public byte effectId = -1;

    /** Time into the current animation row. */
    protected int frameTick;
    /** Length of the current animation row. */
    protected int frameDelay;

    /** Shared scratch vectors. */
    protected static int[] scratchA = new int[3];
    /**
     * These static arrays are shared by every unit, so their contents hold only within one call.
     * frameDst is written by traceSegment, renderLayer and drawDoor, and moveStep by advancePath,
     * drawBar, getPathHeading, drawRope and drawDirectional.
     */
    protected static int[] scratchB = new int[3];
    protected static int[] frameDst = new int[3];
    protected static int[] moveBuffer = new int[3];
    protected static int[] moveStep = new int[3];
    protected static int[] moveCandidate = new int[3];
    protected static int[] moveDelta = new int[3];
    /**
     * Five slots: getSpriteBounds writes bounds into it, and drawDoor also uses it to hold the
     * clip read before drawing.
     */
    protected static int[] rectBuffer = new int[5];

    /** World position [x, y, z]. */
    public int[] pos = new int[3];

    /** Previous position [x, y, z]. */
    protected int[] prevPos = new int[3];

    /** Current heading. */
    public int heading;

    /** Previous heading. */
    protected int lastHeading = Integer.MIN_VALUE;

    /** Sprite row for the current heading. */
    protected byte direction;

    /** Sprite rows for the current state, one per direction. */
    protected short[][] lastSprites;

    /** Per-direction sprite rows. */
    public short[][][] framesByDir;

    /** Neighbor offsets for collision resolution. */
    protected static final int[][] neighborOffsets = {
        {65536, 0, 0},
        {-65536, 0, 0},
        {0, 65536, 0},
        {0, -65536, 0},
    };

    /** Unit being interacted with. */
    protected GameUnit target;

    /** Action phase state machine. */
    protected int phase;

    /** Elapsed time for timed operations. */
    protected long elapsed;

    /** Internal counter. */
    protected int counter;

    /** Current base state. */
    private int state = 1;
    /** Last processed state value. */
    private int lastState = 0;
    /** Override state for temporary animations. */
    private int overrideState = 0;

    /** Override state remaining timer. */
    private int overrideTimer = 0;

    /** Saved position or clip rectangle. */
    protected int[] savedPos = new int[5];
    /**
     * Holds optionsFor(0) while dialog 18 is open in updateConvert, and is set back to null once a
     * choice arrives.
     */
    protected int[] options = null;

    /** Whether state is locked from external changes. */
    private boolean stateLocked = false;

    /** Shared interaction cooldown in ms. */
    protected static int globalCooldown = 0;
    /** Waypoint sequence. */
    public int[][] waypoints;
    /** Progress along waypoint path. */
    public int progress;
    /** Total path length. */
    protected int pathLength;
    /** Current speed along the path, per second. */
    public int speed;
    /** Movement mode. */
    protected int moveMode = 0;
    /** Waypoints used for wandering. */
    protected int[][] cachedWaypoints;
    /** Current waypoint index. */
    protected int waypointIndex;
    /** Sprite table index. */
    protected int spriteIndex;
    /** Trigger box offsets [left, top, right, bottom] relative to pos. */
    public int[] bounds;

    /**
     * When nonzero, draw hides the unit during even-numbered periods of blinkTime. With period
     * 200, blinkTime 0 to 199 is hidden, 200 to 399 shown, and so on.
     */
    protected int blinkPeriod = 0;
    /**
     * Advances in update only while blinkPeriod is nonzero; applyCommand kind 2 sets it back to 0.
     */
    protected int blinkTime = 0;
    /** Age in milliseconds. */
    protected int ageMs = 0;

    /**
     * Apply a position and snapshot it as the previous position.
     */
    public final void applyPosition(int[] src) {
        // Copying pos into prevPos right after the move makes the next advancePath trace a
        // zero-length segment, so the jump is not collision-checked.
        assignPosition(src);
        GameCanvas.copyVec3(prevPos, pos);
    }

    /**
     * Fill a vector with the position in world or screen coordinates.
     */
    protected final void fillPosition(int[] dstPos, int relate) {
        // Case 0 copies all three world coordinates. Cases 1 and 2 write only x and y through
        // GameCore.xOf and yOf and leave dstPos[2] untouched. Case 2 lifts y by 34, and any other
        // value writes nothing.
        switch (relate) {
            case 0:
                dstPos[0] = pos[0];
                dstPos[1] = pos[1];
                dstPos[2] = pos[2];
                break;
            case 1:
                dstPos[0] = GameCore.xOf(pos);
                dstPos[1] = GameCore.yOf(pos);
                break;
            case 2:
                dstPos[0] = GameCore.xOf(pos);
                dstPos[1] = GameCore.yOf(pos) - 34;
                break;
        }
    }

    /**
     * Copy a position vector into this unit.
     */
    public final void assignPosition(int[] src) {
        // Reads only the first three elements, so longer rows such as six-element waypoints can be
        // passed directly.
        setPosition(src[0], src[1], src[2]);
    }

    /**
     * Set position by coordinates.
     */
    public final void setPosition(int x, int y, int z) {
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
    }

    /**
     * Face toward a target position.
     */
    public final void lookAt(int[] target) {
        lookAt(target[0], target[1]);
    }

    /**
     * Face toward a raw coordinate.
     */
    public final void lookAt(int x, int y) {
        // setAngleFrom leaves its answer in the static GameCanvas.angleResult, which must be read
        // immediately, before another call overwrites it.
        GameCanvas.setAngleFrom(x - pos[0], y - pos[1]);
        setHeading(GameCanvas.angleResult);
    }

    /**
     * Update heading, normalized.
     */
    public final void setHeading(int angle) {
        heading = GameCanvas.positiveAngle(angle);
    }

    /**
     * Chebyshev distance to another unit in world units.
     */
    public final int chebyshevDistance(GameUnit other) {
        // Ignores z. Offsets of (3, -7) give 7. Every reach test in isTargetable and
        // checkNearbyAlert compares this value with twice this unit's radius plus the other unit's
        // radius.
        return Math.max(
                Math.abs(other.pos[0] - pos[0]),
                Math.abs(other.pos[1] - pos[1]));
    }

    /**
     * Re-evaluate the animation without advancing time.
     */
    public final void resetFrame() {
        // With zero time and no force, sprites reload only when the active state differs from
        // lastState; otherwise mode 0 adds 0 and leaves frameTick in place.
        advanceFrame(0, false);
    }

    /**
     * Picks sprites on a state change (or when forced) and otherwise advances frameTick according
     * to the state's animation mode. It then recomputes the direction row only when heading or
     * state has changed since the last update. lastState and lastHeading are written only at the
     * end of update(), so a state set by another call between ticks is seen here as a change.
     */
    public final void advanceFrame(int elapsedMs, boolean forceReset) {
        final int active = getActiveState();
        if (active != lastState || forceReset) {
            // The first range row whose column 0 matches the active state wins. If none matches,
            // lastSprites and frameDelay keep their previous values and frameTick is not reset.
            for (int i = 0; i < unitType.ranges.length; i++) {
                final int[] r;
                if ((r = unitType.ranges[i])[0] == active) {
                    final int subState = r[1];
                    // Units with their own per-direction table take the sprite set from it; the
                    // others ask the game for shared animation subState.
                    if (framesByDir == null) {
                        lastSprites = GameCore.game.getAnimation(subState);
                    } else {
                        lastSprites = framesByDir[subState];
                    }
                    frameTick = 0;
                    frameDelay = r[2];
                    break;
                }
            }
        } else {
            // Mode 0 loops, mode 1 only wraps without advancing, and mode 2 plays once and holds.
            // Any other mode leaves frameTick as it is.
            switch (UnitDef.animModes[active]) {
                case 0:
                    frameTick += elapsedMs;
                    // Example: frameDelay 600, frameTick 550 and 100 ms elapsed give 650 % 600 =
                    // 50.
                    frameTick %= frameDelay;
                    break;
                case 1:
                    frameTick %= frameDelay;
                    break;
                case 2:
                    // Holds at frameDelay - 1, so with delay 600 it stops at 599 and the frame
                    // index in renderLayer stays below the row length.
                    frameTick = Math.min(frameTick + elapsedMs, frameDelay - 1);
                    break;
            }
        }
        // Without sprites the direction row is left unchanged, since there is nothing to index.
        if (lastSprites == null || lastSprites.length == 0) {
            return;
        }
        // lastHeading starts at Integer.MIN_VALUE, so the first call after creation always
        // computes a direction.
        if (heading == lastHeading && active == lastState) {
            return;
        }
        // scaleAngle maps the offset heading to one of lastSprites.length rows, and the
        // definition's flag 8 is passed through as its third argument.
        direction = (byte) GameCanvas.scaleAngle(
                heading + 51472, lastSprites.length,
                (unitType.flags & 8) != 0);
    }

    /**
     * Draw this unit's sprite on its layer.
     */
    protected final void renderLayer(Canvas2 g, byte layer) {
        // Layer 2 also draws units that have a layerSprite and no flag 64, as that sprite centred
        // on the frame's bounds.
        final boolean drawsLayerSprite = layer == 2
                && unitType.layerSprite != -1
                && !hasFlag(64);
        // A unit draws only on its own drawLayer, apart from the layer-2 case above.
        if (layer != unitType.drawLayer && !drawsLayerSprite) {
            return;
        }
        // frameDst now holds the projected x and y that every draw call below uses.
        fillPosition(frameDst, 1);
        // Units with ability 5 and a sprite index draw element 2 of their spriteTable entry and
        // skip the animation and layer sprite entirely.
        if (hasAbility(5) && -1 != spriteIndex) {
            GameCore.game.drawFrame(g, GameCore.game.spriteTable[spriteIndex][2],
                    frameDst[0], frameDst[1], frameDst[1]);
            return;
        }
        if (lastSprites == null || lastSprites.length == 0) {
            return;
        }
        // Frame index is frameTick * row length / frameDelay. Four frames, delay 800 and tick 450
        // give 1800 / 800 = 2.
        final short[] row = lastSprites[direction];
        final short sprite = row[frameTick * row.length / frameDelay];
        if (drawsLayerSprite) {
            // Worked case: bounds elements 0 and 2 of 100 and 140 centre the layer sprite at x
            // 120.
            GameCanvas.getSpriteBounds(sprite, frameDst[0], frameDst[1], rectBuffer);
            GameCanvas.drawSprite(g, unitType.layerSprite, (rectBuffer[0] + rectBuffer[2]) / 2, frameDst[1]);
        } else {
            GameCore.game.drawFrame(g, sprite, frameDst[0], frameDst[1], frameDst[1]);
        }
    }

    /**
     * Returns column 2 of the first range row whose column 0 equals key, or 0 when none matches.
     * setOverrideState uses it as the override duration.
     */
    public final int lookupValue(int key) {
        for (int i = 0; i < unitType.ranges.length; i++) {
            if (key == unitType.ranges[i][0]) {
                return unitType.ranges[i][2];
            }
        }
        return 0;
    }

    /**
     * Resolves collisions of the last move, sliding along free axes.
     * Returns true when the move was unobstructed.
     */
    public final boolean advancePath(int tickTime) {
        // The trace runs from the position at the start of the tick to the current one, so it
        // covers all movement made this tick before this call. On a block, moveBuffer holds the
        // last free point and moveDelta the refused remainder of the move.
        final int dist;
        if ((dist = traceSegment(prevPos, pos, moveBuffer)) > 0) {
            GameCanvas.subVec3(moveDelta, pos, moveBuffer);
            // Stays 1 unless a slide trace comes back fully free (0); in that case the unit is not
            // forced back to idle.
            int stopped = 1;
            for (int i = 0; i < neighborOffsets.length; i++) {
                final int slide;
                // Only axes with a positive dot product against the blocked part are tried, in
                // table order. The first whose slide trace returns less than slide is taken.
                if ((slide = GameCanvas.dotVec2(neighborOffsets[i], moveDelta)) > 0) {
                    // moveCandidate is the last free point pushed along the chosen axis by the
                    // blocked amount projected onto it.
                    GameCanvas.scaleVec2(moveStep, neighborOffsets[i], slide);
                    GameCanvas.addVec2(moveCandidate, moveBuffer, moveStep);
                    final int blocked;
                    // The slide trace writes its own last free point into moveStep, reusing that
                    // scratch as its output.
                    if ((blocked = traceSegment(moveBuffer, moveCandidate, moveStep)) < slide) {
                        if (blocked == 0) {
                            stopped = 0;
                        }
                        // traceSegment starts its result as a copy of its start point, so a slide
                        // blocked at its first step leaves moveBuffer where it was.
                        GameCanvas.copyVec3(moveBuffer, moveStep);
                        break;
                    }
                }
            }
            // The unit ends at the resolved point whether or not a slide helped; state 1 is forced
            // only when no slide was fully free.
            assignPosition(moveBuffer);
            if (stopped != 0) {
                setState(1);
            }
            // Returns false for every blocked move, including one where a slide then went through.
            return false;
        }
        return true;
    }

    /**
     * Walks from a to b in tile-sized steps; stores the last free point and
     * returns the blocked remaining distance, or 0 when the path is free.
     */
    public final int traceSegment(int[] a, int[] b, int[] resultRef) {
        // A move with no x or y change returns before resultRef is written, so the caller's buffer
        // keeps its old contents.
        if (a[0] == b[0] && a[1] == b[1]) {
            return 0;
        }
        final int total = GameCanvas.approxLength(a[0] - b[0], a[1] - b[1]);
        final int step = Math.min(GameCore.game.tileW, GameCore.game.tileH);
        // Steps are the smaller tile dimension, rounded up. A length of 70 with 32 by 24 tiles
        // uses step 24 and 3 samples, at one third, two thirds and the end.
        final int totalSteps = (total + step - 1) / step;
        GameCanvas.copyVec3(resultRef, a);
        for (int s = 1; s <= totalSteps; s++) {
            GameCanvas.lerpVec3(frameDst, a, b, 0, totalSteps, s);
            // Each sample is tested with this unit's radius and passes this unit itself to
            // findBlocker.
            if (GameCore.game.findBlocker(frameDst[0], frameDst[1], unitType.radius, true, true, this, -1, 2) != null) {
                // Returns the length not yet covered. With total 70 and 3 steps, a block at step 2
                // returns 70 - 70/3 = 47, and resultRef holds the step-1 point. A block at step 1
                // returns all 70, with resultRef still equal to a.
                return total - (s - 1) * total / totalSteps;
            }
            GameCanvas.copyVec3(resultRef, frameDst);
        }
        // A free path returns 0, and resultRef holds the last sample.
        return 0;
    }

    /**
     * Picks an interaction target and drives the current interaction.
     */
    public final void updateTarget(int tickDelta) {
        // Flag 4 is set by die, so dead units neither pick targets nor decrement the shared
        // cooldown.
        if (hasFlag(4)) {
            return;
        }

        // The target is picked again only while idle. The first unit in the game's list that
        // passes isTargetable wins, so list order decides priority.
        if (phase == 0) {
            target = null;
            final Vector units = GameCore.game.units;
            for (int i = 0; i < units.size(); i++) {
                final GameUnit candidate = (GameUnit) units.elementAt(i);
                if (isTargetable(candidate)) {
                    target = candidate;
                    break;
                }
            }
        }
        if (target != null) {
            updateAction(tickDelta);
        }
        // Still runs on the tick an action ends, because endAction has just set phase back to 0.
        if (phase == 0) {
            wander(tickDelta);
        }

        // Every unit that reaches this line decrements the shared cooldown each tick; it is
        // clamped at 0.
        globalCooldown = Math.max(0, globalCooldown - tickDelta);
    }

    /**
     * Moves by the directional input directly. Collision resolution happens later in the same
     * update, in advancePath against prevPos.
     */
    protected final void wander(int tickTime) {
        if (unitType.speed == 0) {
            return;
        }
        final int angle = GameCore.game.directionAngle();
        // Integer.MIN_VALUE from directionAngle means no direction; flag 256 blocks steering even
        // when one is given.
        if (Integer.MIN_VALUE != angle && !hasFlag(256)) {
            setHeading(angle);
            // Distance is speed per second scaled to the tick: speed 120 and 50 ms give 6.
            GameCanvas.setOffsetFrom(angle, unitType.speed * tickTime / 1000);
            setPosition(pos[0] + GameCanvas.offsetX, pos[1] + GameCanvas.offsetY, pos[2]);
            setState(2);
            return;
        }
        setState(1);
    }

    /**
     * A candidate needs flag 4 clear and the game both idle and ready. Groups 4 and 90, and group
     * 16 once its gate passes, leave the switch and fall through to the bounds test below. Every
     * other listed group returns from its own rule, and unlisted groups are refused.
     */
    protected final boolean isTargetable(GameUnit cand) {
        if (!cand.hasFlag(4) && GameCore.game.isIdle() && GameCore.game.isReady()) {
            switch (cand.unitType.group) {
                case 4:
                case 90:
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 23:
                case 24:
                case 25:
                case 41:
                case 50:
                case 54:
                case 81: {
                    if (GameCore.game.isLocked(cand.spriteIndex)) {
                        return false;
                    }
                    // Reach is a Chebyshev distance below twice this unit's radius plus the
                    // candidate's: radii 10 and 6 allow up to 25.
                    final boolean inReach = chebyshevDistance(cand) < 2 * unitType.radius + cand.unitType.radius;
                    if (-1 != GameCore.game.pendingId) {
                        // Parses as (cand.index == pendingId) == inReach. While pendingId is set,
                        // the pending unit is refused while in reach and stays pending. pendingId is
                        // cleared once the pending unit is out of reach or another unit is in
                        // reach, and only that second case accepts the candidate.
                        if (cand.index == GameCore.game.pendingId == inReach) {
                            return false;
                        }
                        GameCore.game.pendingId = -1;
                    }
                    return inReach;
                }
                case 6:
                case 44:
                case 47:
                case 55:
                    // Tested from the candidate's side, using its shape and radius against this
                    // unit's position and radius.
                    return cand.isNear(pos[0], pos[1], unitType.radius);
                case 10:
                case 11:
                case 12:
                case 13:
                    // With flagA set, groups 10 to 13 also need canTarget to accept the candidate;
                    // otherwise only the reach test applies.
                    if (GameCore.flagA && !GameCore.game.canTarget(cand)) {
                        return false;
                    }
                    return chebyshevDistance(cand) < 2 * unitType.radius + cand.unitType.radius;
                case 14:
                case 15:
                    if (GameCore.flagB && !GameCore.game.canTarget(cand)) {
                        return false;
                    }
                    return chebyshevDistance(cand) < 2 * unitType.radius + cand.unitType.radius;
                case 16:
                    if (GameCore.flagB && !GameCore.game.canTarget(cand)) {
                        return false;
                    }
                    break;
                case 36:
                case 37:
                case 38:
                case 39:
                    // Needs the game's lockFlag, which startAction and endAction clear for these
                    // groups.
                    return GameCore.game.lockFlag
                            && (chebyshevDistance(cand) < 2 * unitType.radius + cand.unitType.radius);
                case 40:
                    // Waits for the shared cooldown, which endAction sets to 2000 ms after a
                    // completed action on groups 36 to 39 or 47.
                    return globalCooldown == 0
                            && (chebyshevDistance(cand) < 2 * unitType.radius + cand.unitType.radius);
                case 53:
                    // Group 53 depends only on flagC; distance is not checked.
                    return GameCore.flagC;
                default:
                    return false;
            }
            if (cand.bounds == null) {
                return false;
            }
            // This unit's position must lie inside the candidate's bounds, widened by this unit's
            // radius on every side.
            return pos[0] >= cand.pos[0] + cand.bounds[0] - unitType.radius
                    && pos[0] <= cand.pos[0] + cand.bounds[2] + unitType.radius
                    && pos[1] >= cand.pos[1] + cand.bounds[1] - unitType.radius
                    && pos[1] <= cand.pos[1] + cand.bounds[3] + unitType.radius;
        }
        return false;
    }

    /**
     * Runs once, on the tick phase first rises above 0. Groups 36 to 39 and 47 switch off
     * collision sliding (ability 1) for the whole action. Talk groups start dialogue, and the
     * remaining groups do nothing here.
     */
    protected final void startAction() {
        switch (target.unitType.group) {
            case 23:
            case 24:
            case 25:
            case 50:
                startTalk();
                break;
            case 36:
            case 37:
                GameCore.game.lockFlag = false;
                setAbility(1, false);
                return;
            case 38:
                GameCore.game.lockFlag = false;
                // beginRecover sets phase, counter and elapsed itself, on top of the phase that
                // checkTrigger already set.
                beginRecover();
                setAbility(1, false);
                return;
            case 39:
                GameCore.game.lockFlag = false;
                // beginLink attaches this unit to the target so that the target's swing moves it.
                beginLink();
                setAbility(1, false);
                return;
            case 47:
                setAbility(1, false);
                return;
        }
    }

    /**
     * Called by updateAction when phase reaches 1000 or falls back to 0. It undoes startAction for
     * the group, then clears phase, elapsed and target so the next idle tick picks a target again.
     */
    protected final void endAction() {
        switch (target.unitType.group) {
            case 23:
            case 24:
            case 25:
            case 50:
                endTalk();
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                GameCore.game.lockFlag = false;
                // fall through
            case 47:
                // Here phase 0 means the action fell back to idle, so no cooldown is set. Reaching
                // 1000 starts a 2000 ms shared cooldown.
                if (phase == 0) {
                    globalCooldown = 0;
                } else {
                    globalCooldown = 2000;
                }
                // Re-enabling ability 1 also syncs prevPos to pos (see setAbility), so positions
                // moved during the action are not traced as one move.
                setAbility(1, true);
                break;
        }
        phase = 0;
        elapsed = 0;
        target = null;
    }

    /**
     * phase at entry is kept in a so that a start (0 to positive) and a fall back (positive to 0)
     * can both be detected after the group steps have run.
     */
    protected final void updateAction(int tickTime) {
        final int a = phase;
        // Once phase is 1000 the trigger and step functions are skipped, and the action only runs
        // its continuous update and ends.
        if (1000 != phase) {
            checkTrigger(tickTime);
            // Clamps whatever the step functions produced. For example, a talk phase of 990 plus
            // an increment of 30 becomes 1000.
            phase = Math.max(0, Math.min(1000, phase));
            if (phase > 0 && a == 0) {
                startAction();
            }
            // Guards the group dispatch below, which dereferences target.
            if (target == null) {
                return;
            }
        }
        switch (target.unitType.group) {
            case 23:
            case 24:
            case 25:
            case 50:
                updateTalk(tickTime);
                break;
            case 36:
                updateRoll(tickTime);
                break;
            case 37:
                updateRollBack(tickTime);
                break;
            case 38:
                updateTurn(tickTime);
                break;
            case 39:
                updateHold(tickTime);
                break;
            case 55:
                updateFlee(tickTime);
                break;
        }
        // A phase that never left 0 ends nothing; only a finish or a drop from a positive phase
        // calls endAction.
        if (phase == 1000 || (phase == 0 && a > 0)) {
            endAction();
        }
    }

    protected final void checkTrigger(int tickTime) {
        // Starts only at phase 0, on FIRE or when the target has flag 0x20, which also hides
        // its label in renderOverlay.
        if (phase == 0 && (GameCore.game.wasActionHeld(GameCanvas.FIRE)
                || (target.flags & 0x20) != 0)) {
            // Before any group-specific start the unit is set idle, so walking stops when the
            // interaction begins.
            setState(1);
            switch (target.unitType.group) {
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 53:
                    // The ride groups start only if one of the three global flags is set;
                    // otherwise phase stays 0.
                    if (canUseSpecial()) {
                        GameCore.game.resetInput();
                        phase = 1;
                        elapsed = 0;
                    }
                    break;
                case 23:
                case 24:
                case 25:
                // Talk groups do not change phase here; stepTalk below raises it.
                case 50:
                    break;
                case 36:
                case 37:
                    if (37 == target.unitType.group) {
                        updateFast(0);
                    } else {
                        updateDecay(0);
                    }
                    // Groups 36 and 37 prime their step with zero time and then start at phase 1.
                    phase = 1;
                    elapsed = 0;
                    break;
                case 44:
                    GameCore.game.setBusy(true);
                    // Jumps straight to 1000, so updateAction ends the action on the same tick.
                    phase = 1000;
                    break;
                default:
                    GameCore.game.resetInput();
                    phase = 1;
                    elapsed = 0;
                    break;
            }
        }
        // Runs every tick whatever the phase; most step functions switch on phase and do nothing
        // at 0.
        switch (target.unitType.group) {
            case 4:
            case 81:
                updateHide(tickTime);
                return;
            case 5:
                updateHop(tickTime);
                return;
            case 6:
                updateSwap(tickTime);
                return;
            case 7:
                updateWait(tickTime);
                return;
            case 8:
            case 41:
                updateJump(tickTime);
                return;
            case 9:
                updateDeliver(tickTime);
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 53:
                updateTransport(tickTime);
                return;
            case 23:
            case 24:
            case 25:
            case 50:
                stepTalk(tickTime);
                return;
            case 36:
                updateDecay(tickTime);
                return;
            case 37:
                updateFast(tickTime);
                return;
            case 38:
                updateTurnInput(tickTime);
                return;
            case 39:
                updateBalance(tickTime);
                return;
            case 40:
                updateSummon();
                return;
            case 47:
                updateDispatch(tickTime);
                return;
            case 54:
                updateWaitRound(tickTime);
                break;
            case 90:
                updateConvert(tickTime);
                return;
        }
    }

    /**
     * Drawn only on layer 4, and only while a target is held and the action has not just finished.
     */
    protected final void renderOverlay(Canvas2 g, byte layer) {
        if (layer != 4) {
            return;
        }
        if (target == null) {
            return;
        }
        if (1000 == phase) {
            return;
        }
        if (phase == 0) {
            // The target's status panel shows only while waiting for a trigger.
            drawTimer(g);
        }
        boolean showLabel = (target.flags & 0x20) == 0;
        boolean highlight = true;
        int offsetY = 20;
        switch (target.unitType.group) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 53:
                showLabel = false;
                break;
            case 23:
            case 24:
            case 25:
            case 50:
                showLabel = true;
                highlight = false;
                offsetY = 43;
                break;
        }
        // The label shows only while idle. The special groups never show it; talk groups always
        // do, without an icon and 43 pixels up.
        if (showLabel && phase == 0) {
            // A static GameCanvas flag, set on every layer-4 call that reaches here with a live
            // target: true while the label is drawn, false otherwise.
            GameCanvas.suppressBack = true;
            drawLabel(g, target, 3, GameCore.game.getText(0), true, highlight, offsetY);
        } else {
            GameCanvas.suppressBack = false;
        }
        // Only talk and the four 36 to 39 groups draw anything extra; every other listed group
        // returns.
        switch (target.unitType.group) {
            case 4:
            case 81:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
            case 41:
                return;
            case 9:
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 53:
                return;
            case 23:
            case 24:
            case 25:
            case 50:
                drawTalk(g);
                break;
            case 36:
                drawProgressRing(g);
                return;
            case 37:
                drawIdleRing(g);
                return;
            case 38:
                drawDirectional(g);
                return;
            case 39:
                drawAimRing(g);
                return;
            case 90:
                return;
        }
    }

    /**
     * Draws the countdown/status panel of the current target.
     */
    protected final void drawTimer(Canvas2 g) {
        // Only targets with ability 4 have a panel.
        if (!target.hasAbility(4)) {
            return;
        }
        GameCore.game.beginPanel(g);
        // stats[5] is a duration in ms, shown as whole minutes: 5,400,000 gives 90. Group 6 shows
        // the time left until 9 o'clock instead.
        final int baseMinutes = target.unitType.stats[5] / 60000;
        final int minutes = 6 == target.unitType.group
                ? (int) (getClockDelayMs() / 1000L / 60L)
                : baseMinutes;
        final int count = target.unitType.stats[4];
        GameCanvas.fillRectColors(g, 0xffffff, 0x3dae28, 0, 21, 128, 38);
        final int textW = GameCanvas.stringWidth(3,
                GameCore.game.getText(target.unitType.stats[0]));
        // With no time and no count the clock row is empty, so a name wider than 95 px is wrapped
        // at 108 px onto that row.
        if (minutes == 0 && count == 0 && textW > 95) {
            final Vector text = GameCanvas.wrapText(
                    GameCore.game.getText(target.unitType.stats[0]), 3, 108);
            GameCanvas.drawText(g, (String) text.elementAt(0), 3, 53, 31, 3, 0xffffff);
            GameCanvas.drawText(g, (String) text.elementAt(1), 3, 53, 51, 3, 0xffffff);
        } else {
            GameCanvas.drawText(g, GameCore.game.getText(target.unitType.stats[0]),
                    3, 53, 31, 3, 0xffffff);
        }
        if (count != 0 || minutes != 0) {
            // Formats minutes as two-digit hours and minutes: 90 gives 0, 1, 3, 0, so "01:30".
            GameCanvas.drawText(g,
                    (minutes / 60 / 10) + "" + (minutes / 60 % 10) + ":" + (minutes % 60 / 10) + ""
                    + (minutes % 60 % 10),
                    3,
                    23,
                    51,
                    6, 0x0);
            // Three-digit count with leading zeros: 7 gives "007".
            GameCanvas.drawText(g,
                    (count / 100) + "" + (count % 100 / 10) + "" + (count % 10),
                    3,
                    78,
                    51,
                    6, 0x0);
            GameCanvas.drawSprite(g, 5386, 10, 47);
            GameCanvas.drawSprite(g, 5391, 68, 47);
        }
        GameCore.game.endPanel(g);
    }

    /**
     * The anchor is iconOffset above the unit's projected position. The text sits 36 px above the
     * anchor, and the icon sprite sits at the anchor, raised 1 px when highlighted. Highlighting
     * is asked of the game only when label is true; it turns the text 0xffff00.
     */
    protected static final void drawLabel(Canvas2 g, GameUnit unit, int mode, String text,
            boolean label, boolean icon, int iconOffset) {
        final int cX = GameCore.xOf(unit.pos);
        final int cY = GameCore.yOf(unit.pos) - iconOffset;
        final boolean highlighted = label ? GameCore.game.isHighlighted() : false;
        GameCanvas.drawText(g, text, mode, cX, cY - 36, 3,
                highlighted ? 0xffff00 : 0xffffff);
        if (icon) {
            GameCanvas.drawSprite(g, 5381, cX, cY - (highlighted ? 1 : 0));
        }
    }

    /**
     * Draws an action icon beside this unit plus an optional vertical gauge
     * for a 0-1000 value.
     */
    protected final void drawBar(Canvas2 g, int arrowVal, int rectVal, boolean label, boolean icon) {
        // The action icon goes 20 px right of this unit. moveStep is then reused for the target's
        // position, which places the optional icon sprite.
        fillPosition(moveStep, 1);
        int px = moveStep[0] + 20;
        int py = moveStep[1];
        target.fillPosition(moveStep, 1);
        int cX = moveStep[0];
        int cY = moveStep[1];
        boolean highlighted = label
                ? GameCore.game.isHighlighted()
                : false;
        if (highlighted) {
            cY -= 10;
        }
        // Icon state 1 when highlighted, 0 for a plain label and 2 when label is false.
        GameCore.game.drawIcon(g, px, py, arrowVal, highlighted ? 1 : (label ? 0 : 2));
        if (icon) {
            GameCanvas.drawSprite(g, 5381, cX, cY);
        }
        if (rectVal == 0) {
            return;
        }
        py -= 15;
        GameCanvas.drawSprite(g, 8195, px - 6, py);
        g.setColor(0x42aa2f);
        // The fill shrinks as the value grows. rectVal 500 gives 39 - 19 = 20 px, drawn from py -
        // 40.
        g.fillRect(px - 4, py - 39 - 1, 8, 39 - 39 * rectVal / 1000);
    }

    /**
     * Whether an interaction is in progress.
     */
    public final boolean isBusy() {
        // Any nonzero phase counts, including the 65536 that updateSwing and updateBalance write
        // into a swing unit's phase.
        if (phase != 0) {
            return true;
        }
        return false;
    }

    /**
     * Return the action target's group, or -1 if no active target.
     */
    public final byte getActionType() {
        if (target != null) {
            return target.unitType.group;
        }
        return -1;
    }

    /**
     * Returns true for every kind. Commands to dead units (flag 4) leave the state unchanged, but
     * other kinds still apply.
     */
    public final boolean applyCommand(int kind, int value, int value2) {
        switch (kind) {
            case 2:
                blinkPeriod = value;
                blinkTime = 0;
                return true;
            case 4:
                // value is a percentage of the definition's maximum health: -25 with a maximum of
                // 200 changes health by -50.
                changeHealth(value * unitType.health / 100, value2 != 0);
                return true;
            case 5:
                flags |= value;
                return true;
            case 6:
                flags &= ~value;
                return true;
            case 7:
                if ((flags & 4) == 0) {
                    if (value2 == 0) {
                        // value2 selects the base state or a timed override state.
                        setState(value);
                    } else {
                        setOverrideState(value);
                    }
                    // A forced reset makes the new state's sprites show at once instead of on the
                    // next update.
                    if (hasAbility(0)) {
                        advanceFrame(0, true);
                    }
                }
                return true;
            case 8:
                setMode(1, GameCore.tileToX(value, value2), GameCore.tileToY(value, value2));
                return true;
            case 9:
                setHeading(value);
                return true;
            case 12: {
                final UnitDef df;
                if ((df = GameCore.game.getUnitDef(value)) != null) {
                    unitType = df;
                    // Zeroing lastState makes the next advanceFrame reload sprites from the new
                    // definition's ranges.
                    lastState = 0;
                }
                return true;
            }
            case 13:
                setPosition(GameCore.tileToX(value, value2), GameCore.tileToY(value, value2), 0);
                return true;
            case 14:
                team = (byte) value;
                return true;
            case 15:
                // While locked, both setState and setOverrideState do nothing, including the
                // override expiry in update.
                stateLocked = value != 0;
                return true;
            case 16:
                waypoints = null;
                setState(1);
                return true;
            default:
                // Extra kinds are handled only for units with ability 9; the result is true either
                // way.
                if (hasAbility(9) && handleExtraCommand(kind, value, value2)) {
                    return true;
                }
                return true;
        }
    }

    /**
     * Read waypoints.
     */
    public final void readWaypoints(DataInputStream in) throws IOException {
        // Row 0 is the current position with state 1. Each read row holds x, y and z in 0 to 2 (z
        // stays 0), a state byte in 3, the cumulative length in 4 (filled below), and a read int
        // in 5.
        waypoints = new int[in.readByte() + 1][6];
        final int[] p;
        (p = waypoints[0])[3] = 1;
        p[0] = pos[0];
        p[1] = pos[1];
        p[2] = pos[2];
        for (int i = 1; i < waypoints.length; i++) {
            final int[] pt;
            (pt = waypoints[i])[3] = in.readByte();
            final short tx = in.readShort();
            final short ty = in.readShort();
            pt[0] = GameCore.tileToX(tx, ty);
            pt[1] = GameCore.tileToY(tx, ty);
            pt[5] = in.readInt();
        }
        computeWaypointLengths();
    }

    /**
     * Column 4 becomes the cumulative distance from row 0 to that row, and row 0 keeps 0. Legs of
     * about 50 and 60 give 50 and 110. progress is reset to the path start.
     */
    public final void computeWaypointLengths() {
        pathLength = 0;
        progress = 0;
        for (int i = 1; i < waypoints.length; i++) {
            GameCanvas.subVec2(moveCandidate, waypoints[i], waypoints[i - 1]);
            final int mag = GameCanvas.approxLengthVec2(moveCandidate);
            pathLength += mag;
            waypoints[i][4] = pathLength;
        }
    }

    protected final boolean reachedEnd() {
        // Which end counts depends on the sign of speed; a speed of 0 never reaches an end.
        if ((speed < 0 && progress == 0) || (speed > 0 && progress == pathLength)) {
            return true;
        }
        return false;
    }

    public final void interpolatePosition(int len, int[] out) {
        // Lerps within the first leg whose cumulative end is at least len. A len beyond pathLength
        // matches no leg and leaves out unchanged.
        for (int i = 1; i < waypoints.length; i++) {
            if (len <= waypoints[i][4]) {
                GameCanvas.lerpVec3(out, waypoints[i - 1], waypoints[i],
                        waypoints[i - 1][4], waypoints[i][4], len);
                return;
            }
        }
    }

    /**
     * Returns the direction of the leg containing the given distance, or Integer.MIN_VALUE when it
     * is past the end or the path has no legs.
     */
    public final int getPathHeading(int relate) {
        for (int i = 1; i < waypoints.length; i++) {
            if (relate <= waypoints[i][4]) {
                GameCanvas.subVec2(moveStep, waypoints[i], waypoints[i - 1]);
                return GameCanvas.vec2Angle(moveStep);
            }
        }
        return Integer.MIN_VALUE;
    }

    protected final boolean advanceAlongPath(int tickTime) {
        if (speed == 0) {
            return false;
        }
        // Clamped to the path: speed 80 and a 50 ms tick add 4, and a negative speed walks back
        // toward 0.
        progress = Math.max(0, Math.min(pathLength, progress + speed * tickTime / 1000));
        interpolatePosition(progress, pos);
        return reachedEnd();
    }

    protected final void enterMode(int mode) {
        setMode(mode, 0, 0);
    }

    /**
     * Mode 1 builds a one-leg path to (mX, mY), and mode 2 restarts wandering. Any other mode is
     * only stored, so updateMode does nothing for it.
     */
    protected final void setMode(int mode, int mX, int mY) {
        moveMode = mode;
        switch (moveMode) {
            case 1:
                moveToward(mX, mY);
                break;
            case 2:
                resetPath();
                break;
        }
    }

    protected final void updateMode(int tickTime) {
        switch (moveMode) {
            case 1: {
                // Arrival sets the unit idle and turns it to the heading stored in the last row's
                // column 5, then drops the path and the mode.
                if (waypoints == null) {
                    break;
                }
                setState(2);
                if (advanceAlongPath(tickTime)) {
                    setState(1);
                    setHeading(waypoints[waypoints.length - 1][5]);
                    waypoints = null;
                    moveMode = 0;
                    return;
                }
                // Paths with more than one leg re-aim along the current leg each tick; a one-leg
                // path keeps the heading setWaypoints gave it.
                if (waypoints.length > 2) {
                    refreshPath();
                }
                break;
            }
            case 2: {
                // Wandering keeps the first waypoint list it sees in cachedWaypoints. moveToward
                // then replaces waypoints with one-leg paths to the chosen points.
                if (cachedWaypoints == null) {
                    cachedWaypoints = waypoints;
                }
                if (cachedWaypoints == null) {
                    break;
                }
                // A negative elapsed means walking to the chosen point; a non-negative one is a
                // pause counting down. After resetPath, elapsed is 0, so the first tick picks a
                // point at once.
                if (elapsed < 0) {
                    if (speed != 0) {
                        setState(2);
                    }
                    if (advanceAlongPath(tickTime)) {
                        // A waypoint with state -1 posts event 0 carrying this unit's index on
                        // arrival. Other waypoints apply their heading (if not -1, scaled by
                        // 51472) and their state.
                        if (-1 == cachedWaypoints[waypointIndex][3]) {
                            GameCore.game.postEvent(0, -1, 0, index, 0);
                        } else {
                            if (-1 != cachedWaypoints[waypointIndex][5]) {
                                setHeading(cachedWaypoints[waypointIndex][5] * 51472);
                            }
                            setState(cachedWaypoints[waypointIndex][3]);
                        }
                        // Pause of 4000 ms plus randomBelow(4000) before the next pick.
                        elapsed = 4000 + GameCanvas.randomBelow(4000);
                    }
                } else if (elapsed - tickTime < 0) {
                    // Pick another waypoint; exit points only after two minutes.
                    int pI;
                    // Retries until the index differs from the current one and is not a state -1
                    // point while the unit is under 120000 ms old.
                    do {
                        pI = GameCanvas.randomBelow(cachedWaypoints.length);
                    } while (waypointIndex == pI
                            || (-1 == cachedWaypoints[pI][3] && ageMs < 120000));
                    waypointIndex = pI;
                    moveToward(cachedWaypoints[pI][0], cachedWaypoints[pI][1]);
                }
                // Runs in both branches, so during a walk elapsed keeps falling further below 0.
                elapsed -= tickTime;
                break;
            }
        }
    }

    public final void setWaypoints(int[][] points) {
        // Row 0 is the current position. Each given point gets the current z and state 1. Speed
        // comes from the definition, the last row's column 5 takes the final leg's heading for use
        // on arrival, and the unit turns along the first leg.
        waypoints = new int[points.length + 1][6];
        waypoints[0][0] = pos[0];
        waypoints[0][1] = pos[1];
        waypoints[0][2] = pos[2];
        waypoints[0][3] = 1;
        for (int i = 0; i < points.length; i++) {
            waypoints[i + 1][0] = points[i][0];
            waypoints[i + 1][1] = points[i][1];
            waypoints[i + 1][2] = pos[2];
            waypoints[i + 1][3] = 1;
        }
        computeWaypointLengths();
        speed = unitType.speed;
        waypoints[points.length][5] = getPathHeading(pathLength);
        setHeading(getPathHeading(0));
    }

    protected final void moveToward(int rX, int rY) {
        setWaypoints(new int[][]{{rX, rY}});
    }

    /**
     * Clearing the cache lets the next mode-2 tick take the current waypoints again. A
     * waypointIndex of -1 lets the first pick be any index.
     */
    protected final void resetPath() {
        cachedWaypoints = null;
        elapsed = 0;
        waypointIndex = -1;
        // A positive definition spriteIndex takes precedence over the group's range.
        if (unitType.spriteIndex > 0) {
            spriteIndex = unitType.spriteIndex;
            return;
        }
        // spriteIndex also feeds isLocked in isTargetable and the ability-5 sprite in renderLayer.
        spriteIndex = GameCore.game.rangeFor(unitType.group);
    }

    public final void stopMoving() {
        speed = 0;
        moveMode = 0;
    }

    /**
     * Always resumes wandering at the definition's speed, whatever mode was active before.
     */
    public final void startFollow() {
        speed = unitType.speed;
        moveMode = 2;
    }

    public final void refreshPath() {
        if (waypoints != null) {
            setHeading(getPathHeading(progress));
        }
    }

    /**
     * Acts only on a change of alert, so state 17 or 1 is set once, and flag 8 both records the
     * alert and drives the bobbing tag.
     */
    public final void setGuard(boolean alerted) {
        if (alerted) {
            if (!hasFlag(8)) {
                setState(17);
                flags |= 8;
            }
        } else if (hasFlag(8)) {
            setState(1);
            flags &= ~8;
        }
    }

    /**
     * Alerts while the unit found by findUnit(35) is within reach and clears the alert otherwise.
     * In reach, outside daytime, a FIRE press runs a check that depends on the definition's mode
     * and ends in a dialog or in commitTurn.
     */
    protected final void checkNearbyAlert(int tickTime) {
        final GameUnit player = GameCore.game.findUnit(35);
        if (chebyshevDistance(player) < 2 * unitType.radius + player.unitType.radius) {
            setGuard(true);
            if (GameCore.game.isDaytime()) {
                return;
            }
            if (GameCore.game.wasActionHeld(GameCanvas.FIRE)) {
                if (unitType.mode == 5) {
                    final long sinceTurn;
                    // Refuses a new turn within two hours of elapsedMs for this slot and passes
                    // that elapsed value to dialog 19.
                    if ((sinceTurn = GameCore.game.elapsedMs((byte) 5)) < 2 * GameCore.HOUR) {
                        GameCore.game.showDialog(19,
                                new Object[]{new Long(sinceTurn)});
                        return;
                    }
                    // For mode 5, a free slot (no event at selectedId, or a disabled one while
                    // canQueue allows) shows dialog 1 and stops. Only an occupied slot goes on to
                    // commitTurn.
                    boolean slotFree = false;
                    final ScheduledEvent existing;
                    if ((existing = GameCore.game.eventAt(GameCore.game.selectedId)) == null) {
                        slotFree = true;
                    } else if (!existing.enabled && GameCore.game.canQueue()) {
                        slotFree = true;
                    }
                    if (slotFree) {
                        GameCore.game.showDialog(1,
                                new Object[]{
                                    new Integer(8),
                                    new Integer(0)
                                });
                        return;
                    }
                } else if (unitType.mode >= 7) {
                    long sinceTurn;
                    if ((sinceTurn = GameCore.game.elapsedMs((byte) 7)) < 2 * GameCore.HOUR) {
                        GameCore.game.showDialog(19,
                                new Object[]{new Long(sinceTurn)});
                        return;
                    }
                    // For mode 7 and above, pendingIndex 0 shows dialog 1 and stops. Modes below 7
                    // other than 5 skip both checks and commit directly.
                    if (GameCore.game.pendingIndex == 0) {
                        GameCore.game.showDialog(1,
                                new Object[]{
                                    new Integer(16),
                                    new Integer(0)
                                });
                        return;
                    }
                }
                GameCore.game.pendingMode = unitType.mode;
                if (7 == unitType.mode && GameCore.game.pendingIndex != 0) {
                    final ScheduledEvent evt = GameCore.game.eventAt(GameCore.game.pendingIndex);
                    // Worked case: decoded elements 1, 2 and 3 of 0, 2 and 3 give sel 1 and cmd 2.
                    // cmd becomes 3 because element 3 is 3 and element 1 is 0, so pendingMode
                    // grows by 1 * 4 + 3 = 7.
                    final int sel = GameCore.game.decodeTime(evt.spriteIndex)[2] - 1;
                    final int msk = GameCore.game.decodeTime(evt.spriteIndex)[1];
                    int cmd = GameCore.game.decodeTime(evt.spriteIndex)[3] - 1;
                    if (cmd + 1 == 3 && msk == 0) {
                        cmd++;
                    }
                    GameCore.game.pendingMode += sel * 4 + cmd;
                }
                GameCore.game.commitTurn();
                return;
            }
            return;
        }
        setGuard(false);
    }

    protected final void renderIcon(Canvas2 g, byte layer) {
        if (3 != layer) {
            return;
        }
        final int cX = GameCore.xOf(pos);
        final int cY = GameCore.yOf(pos);
        final boolean alerted = hasFlag(8);
        // Bobbing offset while guarded.
        final int bob = (int) Math.abs(GameCore.game.frameTime % 500L * 10L / 500L - 5L);
        // The tag sits 20 px above the unit. While alerted it also rises by the bob: frameTime
        // 1100 gives 100 * 10 / 500 = 2, and |2 - 5| = 3.
        drawTag(g, GameCore.game.rankNames[unitType.mode], cX, cY - 20 - (alerted ? bob : 0), alerted);
    }

    public static final void drawTag(Canvas2 g, String value, int cX, int cY, boolean busy) {
        // The box is the text width plus 10 by the font height plus 2. A white round rect one
        // pixel taller sits under the coloured fill, and sprite 3076 is hung at its bottom centre.
        final int width = GameCanvas.stringWidth(3, value) + 10;
        final int height = GameCanvas.getFontHeight(3) + 2;
        final int halfW = width / 2;
        final int halfH = height / 2;
        g.setColor(0xffffff);
        g.fillRoundRect(cX - halfW, cY - halfH - 1, width, height + 1, 15, 15);
        GameCanvas.drawSprite(g, 3076, cX, cY + halfH);
        g.setColor(busy ? 0xc64100 : 0xe3a742);
        g.fillRoundRect(cX - halfW + 1, cY - halfH + 1, width - 2, height - 2, 15, 15);
        GameCanvas.drawText(g, value, 3, cX, cY, 3,
                busy ? 0xfff43d : 0xfff8ac);
    }

    /**
     * Step-by-step sequence. Phase 1 opens dialog 18 and phase 2 waits for a choice. Phase 3
     * starts the activity for the chosen argument row and swaps this unit with the end of the
     * target's path. Phase 4 plays the choice's sound and animation. Phase 5 swaps back once the
     * game is idle, and phase 6 waits one tick. Phase 7 finishes.
     */
    protected final void updateConvert(int tickTime) {
        // Computed before the switch, so the target must carry waypoints even in the dialog
        // phases.
        final int last = target.waypoints.length - 1;
        final GameCore game = GameCore.game;
        final int[][] args = target.unitType.activityArgs;
        switch (phase) {
            case 1:
                options = game.optionsFor(0);
                phase++;
                game.showDialog(18, new Object[]{this});
                return;
            case 2: {
                final int choice = game.chosenOption;
                if (-1 != choice) {
                    counter = choice;
                    options = null;
                    phase++;
                    game.closeDialog(18);
                    return;
                }
                break;
            }
            case 3:
                if (!game.startActivity(args[counter][0], args[counter][1], target.unitType.stats[1],
                        target.unitType.stats[3], target.unitType.stats[4], target.unitType.stats[5],
                        target.unitType.stats[6])) {
                    // A refused activity drops back to 0, and updateAction then calls endAction.
                    phase = 0;
                    return;
                }
                setAbility(1, false);
                // Swap this unit's position with the target's path end.
                GameCanvas.copyVec3(scratchA, pos);
                GameCanvas.copyVec3(pos, target.waypoints[last]);
                GameCanvas.copyVec3(target.waypoints[last], scratchA);
                lookAt(target.waypoints[0]);
                setState(5);
                game.resetCamera();
                game.fullRedraw = 2;
                phase++;
                return;
            case 4:
                GameCanvas.playSound(10 + counter);
                target.setOverrideState(10 + counter);
                phase++;
                return;
            case 5:
                if (game.isIdle()) {
                    GameCanvas.copyVec3(scratchA, pos);
                    GameCanvas.copyVec3(pos, target.waypoints[last]);
                    GameCanvas.copyVec3(target.waypoints[last], scratchA);
                    setState(1);
                    game.resetCamera();
                    game.fullRedraw = 2;
                    phase++;
                    return;
                }
                break;
            case 6:
                phase++;
                return;
            case 7:
                GameCanvas.stopPlayers(false);
                setAbility(1, true);
                phase = 1000;
                break;
        }
    }

    /**
     * Phase 1 starts the activity and stops collision sliding. Phase 2 hides this unit (flag
     * 0x10), sets the target to state 6 and spawns effect 86. Phase 3, once idle, shows the unit
     * again, facing the target turned by 205888, and sets a 1500 ms wait that phase 4 counts down
     * before finishing.
     */
    protected final void updateHop(int tickTime) {
        switch (phase) {
            case 1:
                if (!GameCore.game.startActivity(target.unitType.activityArgs[0][0], target.unitType.activityArgs[0][1],
                        target.unitType.stats[1], target.unitType.stats[3], target.unitType.stats[4],
                        target.unitType.stats[5], target.unitType.stats[6])) {
                    phase = 0;
                    return;
                }
                setAbility(1, false);
                phase++;
                return;
            case 2:
                flags |= 0x10;
                target.setState(6);
                GameCore.game.fullRedraw = 2;
                GameCore.game.spawnEffect(86, false, 0, target.pos, target.unitType.stats[6]);
                phase++;
                return;
            case 3:
                if (GameCore.game.isIdle()) {
                    GameCore.game.fullRedraw = 2;
                    flags &= ~0x10;
                    target.setState(1);
                    lookAt(target.pos);
                    heading += 205888;
                    elapsed = 1500L;
                    phase++;
                    return;
                }
                break;
            case 4:
                elapsed -= tickTime;
                if (elapsed <= 0L) {
                    setAbility(1, true);
                    phase = 1000;
                }
                break;
        }
    }

    /**
     * On a successful start both units play state 7, the target as a timed override. The action
     * ends when the game is idle again; a refused start returns to idle.
     */
    protected final void updateHide(int tickTime) {
        switch (phase) {
            case 1:
                if (GameCore.game.startActivity(target.unitType.activityArgs[0][0], target.unitType.activityArgs[0][1],
                        target.unitType.stats[1], target.unitType.stats[3], target.unitType.stats[4],
                        target.unitType.stats[5], target.unitType.stats[6])) {
                    lookAt(target.pos);
                    setState(7);
                    target.setOverrideState(7);
                    phase++;
                    return;
                }
                phase = 0;
                return;
            case 2:
                if (GameCore.game.isIdle()) {
                    setState(1);
                    phase = 1000;
                }
                break;
        }
    }

    /**
     * Milliseconds until 9 o'clock on the game clock.
     */
    public static final long getClockDelayMs() {
        // Uses only hour and minute, so seconds are ignored and 9:00 exactly gives 0. At 7:30 the
        // delay is 90 minutes, 5,400,000 ms. At 10:00 it is -60 minutes, so one day is added.
        if (!GameCore.game.hasClock()) {
            // Without a clock the delay is fixed at two hours.
            return 2 * GameCore.HOUR;
        }
        long delay;
        if ((delay = ((9 - GameCore.hour) * 60 - GameCore.minute) * 60 * 1000) < 0L) {
            delay += GameCore.DAY;
        }
        return delay;
    }

    /**
     * Waits 500 ms, then saves pos and moves onto the target, copying into prevPos too so
     * advancePath sees no movement. It hides the unit and starts the activity with the time until
     * 9 o'clock as its duration. When idle, everything is restored.
     */
    protected final void updateSwap(int tickTime) {
        switch (phase) {
            case 1:
                elapsed = 500L;
                phase++;
                return;
            case 2:
                elapsed -= tickTime;
                if (elapsed <= 0L) {
                    GameCanvas.copyVec3(savedPos, pos);
                    GameCanvas.copyVec3(pos, target.pos);
                    GameCanvas.copyVec3(prevPos, target.pos);
                    flags |= 0x10;
                    target.setState(9);
                    target.advanceFrame(0, true);
                    GameCore.game.resetCamera();
                    GameCore.game.fullRedraw = 2;
                    // Passed to startActivity in place of stats[5].
                    counter = (int) getClockDelayMs();
                    GameCore.game.startActivity(target.unitType.activityArgs[0][0], target.unitType.activityArgs[0][1],
                            target.unitType.stats[1], target.unitType.stats[3], target.unitType.stats[4],
                            counter, target.unitType.stats[6]);
                    GameCore.game.cutsceneActive = true;
                    phase++;
                    return;
                }
                break;
            case 3:
                if (GameCore.game.isIdle()) {
                    GameCanvas.copyVec3(pos, savedPos);
                    GameCanvas.copyVec3(prevPos, savedPos);
                    target.setState(1);
                    target.advanceFrame(0, true);
                    flags &= ~0x10;
                    GameCore.game.resetCamera();
                    GameCore.game.fullRedraw = 2;
                    GameCore.game.cutsceneActive = false;
                    phase = 1000;
                }
                break;
        }
    }

    /**
     * Shows state 14 during the activity. Phase 3 adds one tick before the unit goes idle and the
     * action finishes.
     */
    protected final void updateWait(int tickTime) {
        switch (phase) {
            case 1:
                if (!GameCore.game.startActivity(target.unitType.activityArgs[0][0], target.unitType.activityArgs[0][1],
                        target.unitType.stats[1], target.unitType.stats[3], target.unitType.stats[4],
                        target.unitType.stats[5], target.unitType.stats[6])) {
                    phase = 0;
                    return;
                }
                setState(14);
                phase++;
                return;
            case 2:
                if (GameCore.game.isIdle()) {
                    phase++;
                    return;
                }
                break;
            case 3:
                setState(1);
                phase = 1000;
                break;
        }
    }

    /**
     * Group 41 plays state 15 on both units in place and skips to phase 3. Other groups walk to
     * the target's second waypoint, play state 15 on arrival and finish when idle.
     */
    protected final void updateJump(int tickTime) {
        switch (phase) {
            case 1:
                if (!GameCore.game.startActivity(target.unitType.activityArgs[0][0], target.unitType.activityArgs[0][1],
                        target.unitType.stats[1], target.unitType.stats[3], target.unitType.stats[4],
                        target.unitType.stats[5], target.unitType.stats[6])) {
                    phase = 0;
                    return;
                }
                if (41 == target.unitType.group) {
                    setState(15);
                    target.setState(15);
                    GameCanvas.stopPlayers(false);
                    GameCanvas.playSound(7);
                    phase = 3;
                    return;
                }
                setMode(1, target.waypoints[1][0], target.waypoints[1][1]);
                phase++;
                return;
            case 2:
                // updateMode drops waypoints on arrival but leaves progress at pathLength with a
                // positive speed, so this still reports the end.
                if (reachedEnd()) {
                    setState(15);
                    GameCanvas.stopPlayers(false);
                    GameCanvas.playSound(4);
                    phase++;
                    return;
                }
                break;
            case 3:
                if (GameCore.game.isIdle()) {
                    setState(1);
                    if (41 == target.unitType.group) {
                        target.setState(1);
                        GameCanvas.stopPlayers(false);
                    }
                    phase = 1000;
                }
                break;
        }
    }

    /**
     * Teleports to the target's waypoint 1 for the activity and to its last waypoint when idle
     * again. Collision sliding is switched off for every unit in the game meanwhile.
     */
    protected final void updateDeliver(int tickTime) {
        switch (phase) {
            case 1:
                if (!GameCore.game.startActivity(target.unitType.activityArgs[0][0], target.unitType.activityArgs[0][1],
                        target.unitType.stats[1], target.unitType.stats[3], target.unitType.stats[4],
                        target.unitType.stats[5], target.unitType.stats[6])) {
                    phase = 0;
                    return;
                }
                GameCore.game.fullRedraw = 2;
                setAbilityAll(1, false);
                assignPosition(target.waypoints[1]);
                setHeading(target.heading);
                setState(25);
                phase++;
                return;
            case 2:
                if (GameCore.game.isIdle()) {
                    GameCore.game.fullRedraw = 2;
                    assignPosition(target.waypoints[target.waypoints.length - 1]);
                    setState(1);
                    // Turning ability 1 back on for every unit also syncs each unit's prevPos to
                    // its pos (see setAbility).
                    setAbilityAll(1, true);
                    phase = 1000;
                }
                break;
        }
    }

    protected final boolean canUseSpecial() {
        if (!GameCore.flagA && !GameCore.flagB && !GameCore.flagC) {
            return false;
        }
        return true;
    }

    /**
     * Phase 1 starts the ride: the flags pick a base group and state in the order A, B, C, and the
     * rider's state is the base state plus the target's offset from the base group plus 1. With
     * flagA and group 12 that is 27 + 2 + 1 = 30, while the vehicle gets 27. counter holds the
     * ride time from startRide, and -1 cancels.
     */
    protected final void updateTransport(int tickTime) {
        switch (phase) {
            case 1: {
                if (!GameCore.flagA && !GameCore.flagB && !GameCore.flagC) {
                    phase = 0;
                    return;
                }
                int baseGroup = 0;
                int baseState = 0;
                if (GameCore.flagA) {
                    baseGroup = 10;
                    baseState = 27;
                } else if (GameCore.flagB) {
                    baseGroup = 14;
                    baseState = 32;
                } else if (GameCore.flagC) {
                    baseGroup = 53;
                    baseState = 36;
                }
                counter = GameCore.game.startRide(target);
                if (-1 == counter) {
                    phase = 0;
                    return;
                }
                setAbility(1, false);
                GameCanvas.copyVec3(savedPos, pos);
                GameCanvas.copyVec3(pos, target.waypoints[2]);
                setHeading(target.heading);
                // Group 11 sets the rider's state through a posted event instead of directly.
                if (11 == target.unitType.group) {
                    GameCore.game.postEvent(0, index, 7, baseState + (target.unitType.group - baseGroup) + 1, 0);
                } else {
                    setState(baseState + (target.unitType.group - baseGroup) + 1);
                }
                target.setState(baseState);
                target.advanceFrame(0, true);
                GameCore.game.resetCamera();
                GameCore.game.fullRedraw = 2;
                if (11 == target.unitType.group) {
                    GameCore.game.postEvent(0, -1, 113, 0, 0);
                } else if (13 == target.unitType.group) {
                    GameCore.game.spawnEffect(86, false, 0, target.waypoints[3],
                            (int) GameCore.unscaleTime(counter));
                }
                phase++;
                return;
            }
            case 2:
                // With flag B or C, once the player unit's own path ends it takes its state and
                // heading from the target's waypoint 1.
                if ((GameCore.flagB || GameCore.flagC) && GameCore.game.playerUnit.reachedEnd()) {
                    GameCore.game.playerUnit.setState(target.waypoints[1][3]);
                    GameCore.game.playerUnit.setHeading(target.waypoints[1][5]);
                }
                // The ride time counts down in scaled units; the ride ends when it reaches 0 or
                // below.
                counter -= (int) GameCore.scaleTime(tickTime);
                if (counter <= 0) {
                    setState(1);
                    target.setState(1);
                    GameCore.game.playerUnit.setState(1);
                    if (11 == target.unitType.group) {
                        GameCore.game.postEventNow(-1, 114, 0, 0);
                    }
                    GameCore.game.endRide(target);
                    GameCanvas.copyVec3(pos, savedPos);
                    setAbility(1, true);
                    target.advanceFrame(0, true);
                    GameCore.game.resetCamera();
                    GameCore.game.fullRedraw = 2;
                    phase = 1000;
                }
                break;
        }
    }

    /**
     * The target stops moving. Unless it is in state 8 it also goes idle and turns to face this
     * unit, which in turn faces the target before the game's talk begins.
     */
    protected final void startTalk() {
        setState(1);
        target.stopMoving();
        switch (target.getActiveState()) {
            case 8:
                break;
            default:
                target.setState(1);
                target.lookAt(pos);
                break;
        }
        lookAt(target.pos);
        GameCore.game.talkTo(target);
        GameCore.game.startTalk();
    }

    /**
     * Unless the target is in state 8, its heading is re-aimed along its path. startFollow then
     * resumes its wandering at the definition's speed.
     */
    protected final void endTalk() {
        GameCore.game.endTalk();
        GameCore.game.clearTalk();
        switch (target.getActiveState()) {
            case 8:
                break;
            default:
                target.refreshPath();
                break;
        }
        target.startFollow();
    }

    protected final void stepTalk(int tickTime) {
        // stepTalk returns a phase increment; updateAction clamps the sum.
        phase += GameCore.game.stepTalk(tickTime, target);
    }

    protected final void updateTalk(int tickTime) {
        GameCore.game.updateTalk(tickTime);
    }

    protected final void drawTalk(Canvas2 g) {
        GameCore.game.drawTalk(g);
    }

    /**
     * Opens dialog 6 and finishes once no dialog is open.
     */
    protected final void updateWaitRound(int tickTime) {
        switch (phase) {
            case 1:
                GameCore.game.showDialog(6, null);
                phase++;
                return;
            case 2:
                if (!GameCore.game.isDialogOpen()) {
                    phase = 1000;
                }
                break;
        }
    }

    /**
     * Phase drives the position along the target's path: phase 300 on a length of 2000 places the
     * unit at 600. Passing 600 finishes at 1000 with override 19 and event 86, and the position
     * then snaps to the path end.
     */
    protected final void updateRoll(int tickTime) {
        if (phase > 0) {
            setState(18);
            if (phase > 600) {
                phase = 1000;
                setOverrideState(19);
                GameCore.game.postEvent(0, -1, 86, 1, 0);
            }
            target.interpolatePosition(phase * target.pathLength / 1000, pos);
        }
    }

    /**
     * Below 400, override 19 starts. While it lasts, phase is pinned to 400 and the unit held at
     * the path start. After it expires, updateFast keeps raising phase, and reaching 1000 posts
     * event 86.
     */
    protected final void updateRollBack(int tickTime) {
        if (phase > 0) {
            setState(18);
            if (phase < 400) {
                setOverrideState(19);
            }
            if (phase >= 1000) {
                GameCore.game.postEvent(0, -1, 86, 1, 0);
            }
            int at = phase;
            if (overrideState == 19) {
                phase = 400;
                at = 0;
            }
            target.interpolatePosition(at * target.pathLength / 1000, pos);
        }
    }

    protected final void updateDecay(int tickTime) {
        // Decays 200 per second, 10 per 50 ms tick. Each UP press adds 100 and steps the
        // animation one frame. Phase 0 is idle: only checkTrigger starts the roll.
        if (phase == 0) {
            return;
        }
        phase -= tickTime * 200 / 1000;
        if (wasPressed(GameCanvas.UP)) {
            phase += 100;
            // Each press also moves the animation one frame: delay 800 with 4 frames adds 200, and
            // advanceFrame wraps the result.
            frameTick += frameDelay / lastSprites[direction].length;
        }
        // The floor of 1 keeps the roll from falling back to 0, so it can only end by finishing.
        if (phase < 1) {
            phase = 1;
        }
    }

    protected final void updateFast(int tickTime) {
        if (phase > 0 || wasPressed(GameCanvas.DOWN)) {
            // Phase grows one per ms once a press of DOWN starts it.
            phase += tickTime;
        }
    }

    protected final void drawProgressRing(Canvas2 g) {
        // Maps the 600 finish threshold to the 1000 gauge scale: phase 300 fills half.
        drawBar(g, 0,
                phase * 1000 / 600, true, false);
    }

    protected final void drawIdleRing(Canvas2 g) {
        drawBar(g, 1,
                0, true, false);
    }

    /**
     * Posts event 86 with 0 and places the unit at the end of the target's path.
     */
    protected final void completeRoll() {
        GameCore.game.postEvent(0, -1, 86, 0, 0);
        target.interpolatePosition(target.pathLength, pos);
    }

    /**
     * Holding completes with a successful release once phase reaches 1000.
     */
    protected final void updateHold(int tickTime) {
        if (phase == 1000) {
            releaseLink(true);
        }
    }

    /**
     * Steers the linked swing unit through that unit's phase, which its updateSwing eases toward.
     * The base amplitude is 65536; holding or pressing the forward key raises it to the path
     * length, and the back key lowers it to half the current amplitude. A peaked swing finishes
     * the action. frameTick picks the last frame when the input is within 102944 of the heading
     * and the first frame otherwise.
     */
    protected final void updateBalance(int tickTime) {
        if (phase > 0) {
            target.phase = 65536;
            if (target.swingPeaked()) {
                phase = 1000;
                return;
            }
            if (isHeld(GameCore.keyMap[target.forwardKey()]) || wasPressed(GameCore.keyMap[target.forwardKey()])) {
                target.phase = target.pathLength;
            }
            if (isHeld(GameCore.keyMap[target.backKey()]) || wasPressed(GameCore.keyMap[target.backKey()])) {
                target.phase = (int) target.elapsed / 2;
            }
            final int angle = GameCore.game.directionAngle();
            if (Integer.MIN_VALUE != angle) {
                frameTick = Math.abs(GameCanvas.angleDifference(angle, heading)) < 102944 ? frameDelay - 1 : 0;
            }
        }
    }

    /**
     * During the action, shows the current forward key and drops its label look while that key is
     * held; before the action, shows icon 4.
     */
    protected final void drawAimRing(Canvas2 g) {
        if (phase > 0) {
            drawBar(g, target.forwardKey(), 0, !isHeld(GameCore.keyMap[target.forwardKey()]), false);
            return;
        }
        drawBar(g, 4, 0, true, false);
    }

    /**
     * Swings toward the amplitude held in phase and carries the linked unit.
     */
    protected final void updateSwing(int tickTime) {
        // Amplitude target 0 is replaced by 65536 so the swing never aims at zero.
        if (phase == 0) {
            phase = 65536;
        }
        int rate = 81920;
        if (elapsed < phase) {
            // The amplitude moves toward its target by 87162 per second, 4358 on a 50 ms tick. The
            // phase rate is 81920 while it grows and 54613 otherwise.
            elapsed = Math.min(phase, elapsed + 87162 * tickTime / 1000);
        } else {
            if (elapsed > phase) {
                elapsed = Math.max(phase, elapsed - 87162 * tickTime / 1000);
            }
            rate = 54613;
        }
        if (0L != elapsed) {
            counter += GameCanvas.fixedMul((int) elapsed, rate) * tickTime / 1000;
            // counter wraps every twice the amplitude, and progress follows a sine of that
            // fraction scaled to half the amplitude. The zero check keeps the modulo and fixedDiv
            // from dividing by 0.
            counter = (int) (counter % (elapsed * 2L));
            progress = GameCanvas.fixedMul(
                    GameCanvas.sinFixed(GameCanvas.fixedMul(205888, GameCanvas.fixedDiv(counter, (int) elapsed))),
                    (int) elapsed / 2);
        }
        // The swing point lands in savedPos, and the linked unit is moved onto it each tick.
        computeSwingPoint(savedPos);
        if (target != null) {
            target.assignPosition(savedPos);
        }
    }

    protected final void drawRope(Canvas2 g, byte layer) {
        if (layer != 1) {
            return;
        }
        // savedPos x and y both 0, as on a fresh unit, means no swing point has been computed yet.
        if (savedPos[0] == 0 && savedPos[1] == 0) {
            return;
        }
        computeAnchor(frameDst);
        // Both ends are lifted 90 px and moved 5 px left. The line uses colour lineStyle[1], and
        // frame lineStyle[2] is drawn at the swinging end.
        moveStep[0] = GameCore.xOf(frameDst) - 5;
        moveStep[1] = GameCore.yOf(frameDst) - 90;
        moveCandidate[0] = GameCore.xOf(savedPos) - 5;
        moveCandidate[1] = GameCore.yOf(savedPos) - 90;
        g.setColor(unitType.lineStyle[1]);
        g.drawLine(moveStep[0], moveStep[1], moveCandidate[0], moveCandidate[1]);
        GameCore.game.drawFrame(g, unitType.lineStyle[2], moveCandidate[0], moveCandidate[1], moveCandidate[1]);
    }

    protected final void computeAnchor(int[] out) {
        // The anchor is the path's midpoint, raised in z by lineStyle[0].
        interpolatePosition(pathLength / 2, out);
        out[2] += unitType.lineStyle[0];
    }

    protected final void computeSwingPoint(int[] out) {
        computeAnchor(scratchA);
        interpolatePosition(pathLength / 2 + progress, scratchB);
        GameCanvas.subVec3(out, scratchB, scratchA);
        // approxLengthVec3(out) is evaluated before lerpVec3 writes into out, so out can hold the
        // difference vector here. The result lies on the line from the anchor toward the path
        // point, at distance lineStyle[0] from the anchor.
        GameCanvas.lerpVec3(out, scratchA, scratchB, 0, GameCanvas.approxLengthVec3(out), unitType.lineStyle[0]);
    }

    protected final int forwardKey() {
        // Returns key index 2 or 3 for GameCore.keyMap: 2 when exactly one of "counter is past the
        // amplitude" and "the path runs toward larger x" holds. backKey returns the other index.
        if ((counter > elapsed) ^ (waypoints[0][0] < waypoints[1][0])) {
            return 2;
        }
        return 3;
    }

    protected final int backKey() {
        if (3 == forwardKey()) {
            return 2;
        }
        return 3;
    }

    protected final boolean swingPeaked() {
        // Peaks only when the amplitude has reached the full path length, the displacement exceeds
        // a third of it, and the cycle is in its second half.
        if (elapsed == pathLength && Math.abs(progress) > pathLength / 3 && counter > elapsed) {
            return true;
        }
        return false;
    }

    protected final void beginLink() {
        // Sets phase directly rather than through checkTrigger. Linking the target back to this
        // unit lets the target's updateSwing carry it. A zero-time update of the target places it
        // at once.
        phase = 1;
        target.target = this;
        setState(21);
        setHeading(target.getPathHeading(0));
        target.update(0);
    }

    protected final void cancelLink() {
        releaseLink(false);
    }

    protected final void releaseLink(boolean success) {
        // Puts the unit at the end of the target's path and unlinks it. Event 84 is posted with 1
        // on success and 0 on cancel.
        target.interpolatePosition(target.pathLength, pos);
        target.target = null;
        setState(1);
        GameCore.game.postEvent(0, -1, 84, success ? 1 : 0, 0);
    }

    protected final void updateTurn(int tickTime) {
        if (phase > 0) {
            // elapsed is a 0 to 1000 balance and counter its velocity. On each side of 500 the
            // velocity is pushed away from the middle by 600 / 14 = 42 per tick and capped at 600
            // with the pre-update sign. Leaving 0 to 1000 fails to phase 0, and both outcomes post
            // event 82.
            int drift = 14;
            if (elapsed >= 500L) {
                drift = -14;
            }
            final int sign = counter > 0 ? 1 : -1;
            counter -= 600 / drift;
            if (Math.abs(counter) > 600) {
                counter = sign * 600;
            }
            elapsed += tickTime * counter / 1000;
            if (elapsed < 0L || elapsed > 1000L) {
                phase = 0;
            }
            target.interpolatePosition(phase * target.pathLength / 1000, pos);
            if (phase == 0 || 1000 == phase) {
                GameCore.game.postEvent(0, -1, 82, phase == 0 ? 0 : 1, 0);
            }
        }
    }

    protected final void updateTurnInput(int tickTime) {
        if (phase > 0) {
            // The phase step per tick is the tick time multiplied by fixedDiv(131072000,
            // pathLength) / 1000, converted by fixedToInt, so a longer path advances more slowly.
            final int step = tickTime * (GameCanvas.fixedDiv(131072000, target.pathLength) / 1000);
            phase += GameCanvas.fixedToInt(step);
            // Presses of LEFT and RIGHT push the balance velocity by 600 one way or the other.
            if (wasPressed(GameCanvas.LEFT)) {
                counter -= 600;
            }
            if (wasPressed(GameCanvas.RIGHT)) {
                counter += 600;
            }
        }
    }

    protected final void drawDirectional(Canvas2 g) {
        if (phase != 0) {
            fillPosition(moveStep, 1);
            int x = moveStep[0];
            final int y = moveStep[1] - 50;
            final boolean highlighted = GameCore.game.isHighlighted();
            // Icons sit 33 px left and 32 px right. The left one lights while the balance is above
            // 500 and the right one while it is below.
            GameCore.game.drawIcon(g, x - 33, y, 2, highlighted && elapsed > 500L ? 1 : 0);
            GameCore.game.drawIcon(g, x + 32, y, 3, highlighted && elapsed < 500L ? 1 : 0);
            x -= 19;
            GameCanvas.drawSprite(g, 8192, x, y);
            // The slider moves 38 px across the 0 to 1000 balance from x - 19: 500 centres it on
            // the unit.
            GameCanvas.drawSprite(g, 8193, (int) (x + 38L * elapsed / 1000L), y);
        }
    }

    /**
     * Starts the balance 18 off centre, in the same direction as its starting velocity (500 + 18
     * with +18, or 500 - 18 with -18), chosen at random.
     */
    protected final void beginRecover() {
        setState(20);
        setHeading(target.getPathHeading(0));
        setAbility(1, false);
        phase = 1;
        counter = GameCanvas.randomBelow(100) > 49 ? 18 : -18;
        elapsed = 500 + counter;
    }

    /**
     * Clears phase, places the unit at the end of the target's path and posts event 82 with 0.
     */
    protected final void abortTurn() {
        phase = 0;
        target.interpolatePosition(target.pathLength, pos);
        GameCore.game.postEvent(0, -1, 82, 0, 0);
    }

    protected final void updateDoor(int tickTime) {
        // counter is a speed per second: 800 with a 50 ms tick moves 40, so a full swing from 0 to
        // 1000 takes 1.25 s. Reaching either end clamps it there and stops it.
        if (counter != 0 && tickTime != 0) {
            elapsed += counter * tickTime / 1000;
            if (elapsed <= 0L || elapsed >= 1000L) {
                elapsed = Math.min(1000L, Math.max(0L, elapsed));
                counter = 0;
            }
        }
    }

    protected final void drawDoor(Canvas2 g, byte layer) {
        if (layer != 1) {
            return;
        }
        // Skipped on layer 1 once fully open (1000); drawn without clipping while fully closed
        // (0).
        if (1000L == elapsed) {
            return;
        }
        final int[] offsets = unitType.doorOffsets;
        final short[][] sprites = GameCore.game.getAnimation(offsets[2]);
        int dx = 0;
        int dy = 0;
        fillPosition(frameDst, 1);
        if (0L != elapsed) {
            // The two leaves move apart by doorOffsets scaled by elapsed / 1000: offsets (40, 0)
            // at 500 give 20, projected through xOf and yOf.
            moveBuffer[0] = offsets[0] * (int) elapsed / 1000;
            moveBuffer[1] = offsets[1] * (int) elapsed / 1000;
            moveBuffer[2] = 0;
            dx = GameCore.xOf(moveBuffer);
            dy = GameCore.yOf(moveBuffer);
            // The union of both closed leaf bounds is cached in savedPos on first use and serves
            // as the clip while the door moves.
            if (savedPos[0] == 0) {
                GameCanvas.getSpriteBounds(sprites[0][0], frameDst[0], frameDst[1], savedPos);
                // rectBuffer holds the second bounds only until readClip overwrites it with the
                // current clip, which setClip puts back.
                GameCanvas.getSpriteBounds(sprites[0][1], frameDst[0], frameDst[1], rectBuffer);
                GameCanvas.expandBounds(savedPos, rectBuffer);
            }
            GameCanvas.readClip(g, rectBuffer);
            GameCanvas.setClip(g, savedPos);
        }
        GameCanvas.drawSprite(g, sprites[0][0], frameDst[0] + dx, frameDst[1] + dy);
        GameCanvas.drawSprite(g, sprites[0][1], frameDst[0] - dx, frameDst[1] - dy);
        if (0L != elapsed) {
            GameCanvas.setClip(g, rectBuffer);
        }
    }

    protected final boolean handleExtraCommand(int kind, int value, int value2) {
        switch (kind) {
            case 1:
                // Value 0 opens at 800 per second; any other value closes at the same speed.
                counter = value == 0 ? 800 : -800;
                return true;
            default:
                return false;
        }
    }

    /**
     * Opens dialog 3 and finishes once no dialog is open.
     */
    protected final void updateSummon() {
        switch (phase) {
            case 1:
                GameCore.game.showDialog(3, new Object[0]);
                phase++;
                return;
            case 2:
                if (!GameCore.game.isDialogOpen()) {
                    phase = 1000;
                }
                break;
        }
    }

    protected final void updateDispatch(int tickTime) {
        switch (phase) {
            case 1:
                // Without the item, dialog 1 is shown with 9 and the action returns to idle; with
                // it, dialog 1 with 2 and the next phase.
                if (GameCore.game.hasItem(target.unitType.activityArgs[0][0])) {
                    GameCore.game.showDialog(1, new Object[]{new Integer(2), new Integer(0)});
                    phase++;
                    return;
                }
                GameCore.game.showDialog(1, new Object[]{new Integer(9), new Integer(0)});
                phase = 0;
                return;
            case 2:
                if (GameCore.game.startActivity(target.unitType.activityArgs[0][0], target.unitType.activityArgs[0][1],
                        target.unitType.stats[1], target.unitType.stats[3], target.unitType.stats[4],
                        target.unitType.stats[5], target.unitType.stats[6])) {
                    // Event 26 with 0 marks the start and with 1 the end; the unit is moved to the
                    // target's waypoint 0 and later to waypoint 1.
                    GameCore.game.postEvent(0, -1, 26, 0, 0);
                    setState(26);
                    assignPosition(target.waypoints[0]);
                    setHeading(target.heading);
                    GameCore.game.resetCamera();
                    GameCore.game.fullRedraw = 2;
                    phase++;
                    return;
                }
                phase = 0;
                return;
            case 3:
                if (GameCore.game.isIdle()) {
                    GameCore.game.postEvent(0, -1, 26, 1, 0);
                    setState(1);
                    assignPosition(target.waypoints[1]);
                    GameCore.game.resetCamera();
                    GameCore.game.fullRedraw = 2;
                    phase = 1000;
                }
                break;
        }
    }

    protected final void updateFlee(int tickTime) {
        switch (phase) {
            case 1: {
                // The floor number is bits 8 to 15 of the target's flags: 0x0300 gives 3. Being on
                // floor 2 (one less) cancels and posts event 0 with the target's index; otherwise
                // phase 2 posts event 46.
                final int floor = (0xff00 & target.flags) >> 8;
                if (GameCore.game.currentFloor == floor - 1) {
                    phase = 0;
                    GameCore.game.postEvent(0, -1, 0, target.index, 0);
                    return;
                }
                phase = 2;
                GameCore.game.postEvent(0, -1, 46, 0, 0);
                break;
            }
        }
    }

    /**
     * Four ints, in the order left, top, right, bottom offsets from pos; isTargetable reads them
     * for its bounds test.
     */
    public final void readBounds(DataInputStream in) throws IOException {
        bounds = new int[4];
        bounds[0] = in.readInt();
        bounds[1] = in.readInt();
        bounds[2] = in.readInt();
        bounds[3] = in.readInt();
    }

    /**
     * Leaves unitType null, so init must run before update or draw.
     */
    GameUnit() {}

    GameUnit(UnitDef def, int index) {
        init(def, index);
    }

    /**
     * Copies health, flags and abilities from the definition and zeroes the age. With state 1 and
     * lastState 0, resetFrame loads the first sprites; ability 5 starts wandering with a fresh
     * sprite index.
     */
    final void init(UnitDef unitType, int index) {
        this.unitType = unitType;
        this.index = index;
        health = this.unitType.health;
        flags = this.unitType.defaultFlags;
        ageMs = 0;
        abilities = this.unitType.abilities;
        if (hasAbility(0)) {
            resetFrame();
        }
        if (hasAbility(5)) {
            enterMode(2);
        }
    }

    protected final boolean isHeld(int key) {
        return GameCore.game.isActionHeld(key);
    }

    protected final boolean wasPressed(int key) {
        return GameCore.game.wasActionHeld(key);
    }

    protected final boolean hasAbility(int bit) {
        if ((abilities & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    public final void setAbility(int bit, boolean on) {
        if (on) {
            // Turning a bit on restores it only if the definition has it. Bit 1 also sets control
            // mode 4 and syncs prevPos to pos. Without that sync, a teleport made earlier in the
            // same update would be traced as a move by advancePath.
            abilities |= unitType.abilities & 1 << bit;
            if (bit == 1) {
                GameCore.game.setControlMode((byte) 4);
                GameCanvas.copyVec3(prevPos, pos);
                return;
            }
        } else {
            abilities &= ~(1 << bit);
        }
    }

    /**
     * Applies to every unit in the game's list, this one included.
     */
    public static final void setAbilityAll(int bit, boolean on) {
        final Vector units = GameCore.game.units;
        for (int i = 0; i < units.size(); i++) {
            ((GameUnit) units.elementAt(i)).setAbility(bit, on);
        }
    }

    final boolean hasFlag(int mask) {
        // Mask -1 always passes; any other mask passes when any one of its bits is set.
        if (-1 == mask) {
            return true;
        }
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Healing is capped at the definition's maximum. Damage is ignored at 0 health or with flag 1
     * set. Health 30 with -50 becomes 0 and calls die(2000). The result says whether health
     * changed.
     */
    final boolean changeHealth(int delta, boolean announce) {
        final short before = health;
        if (delta >= 0) {
            health = (short) Math.min(health + delta, unitType.health);
        } else if (health > 0 && !hasFlag(1)) {
            health = (short) Math.max(0, health + delta);
            if (health == 0) {
                die(2000);
            }
        }
        if (before != health) {
            return true;
        }
        return false;
    }

    final void clearEffect() {
        if (-1 != effectId) {
            GameCore.game.releaseEffect(effectId, false, 0, this);
            effectId = -1;
        }
    }

    /**
     * Sets flag 4, which removes the unit from targeting and stops its updateTarget, plus flag 2.
     * It then plays state 23 and posts two events: kind 2 with 100 at half the delay, and event 0
     * with this unit's index at the full delay.
     */
    final void die(int delay) {
        health = 0;
        flags |= 4;
        flags |= 2;
        clearEffect();
        setState(23);
        GameCore.game.postEvent(delay / 2, index, 2, 100, 0);
        GameCore.game.postEvent(delay, -1, 0, index, 0);
        GameCore.game.onUnitDied(this);
    }

    /**
     * Per-frame update of all enabled abilities.
     */
    public final void update(int tickTime) {
        // prevPos is taken first so advancePath measures everything moved earlier this tick. The
        // ability order is fixed: targeting and wandering move the unit before advancePath
        // resolves collisions.
        GameCanvas.copyVec3(prevPos, pos);
        if (overrideTimer > 0) {
            overrideTimer = Math.max(0, overrideTimer - tickTime);
            // An expired override goes back to the base state for animation.
            if (overrideTimer == 0) {
                setOverrideState(0);
            }
        }
        ageMs += tickTime;
        if (blinkPeriod != 0) {
            blinkTime += tickTime;
        }
        if (hasAbility(2)) {
            updateTarget(tickTime);
        }
        if (hasAbility(1)) {
            advancePath(tickTime);
        }
        if (hasAbility(3)) {
            updateMode(tickTime);
        }
        if (hasAbility(6)) {
            checkNearbyAlert(tickTime);
        }
        if (hasAbility(7)) {
            updateSwing(tickTime);
        }
        if (hasAbility(0)) {
            advanceFrame(tickTime, false);
        }
        if (hasAbility(9)) {
            updateDoor(tickTime);
        }
        // Recorded last, so the next advanceFrame treats any state or heading set between updates
        // as a change.
        lastState = getActiveState();
        lastHeading = heading;
    }

    public final void draw(Canvas2 g, byte layer) {
        if ((flags & 0x10) != 0) {
            return;
        }
        // Hidden during even-numbered blink periods: with period 200, blinkTime 450 gives 2, which
        // is hidden.
        if (blinkPeriod != 0 && blinkTime / blinkPeriod % 2 == 0) {
            return;
        }
        if (hasAbility(0)) {
            renderLayer(g, layer);
        }
        if (hasAbility(2)) {
            renderOverlay(g, layer);
        }
        if (hasAbility(7)) {
            drawRope(g, layer);
        }
        if (hasAbility(6)) {
            renderIcon(g, layer);
        }
        if (hasAbility(9)) {
            drawDoor(g, layer);
        }
    }

    public final int getActiveState() {
        // A nonzero override hides the base state until update clears it at the end of its timer.
        if (overrideState != 0) {
            return overrideState;
        }
        return state;
    }

    public final void setState(int newState) {
        // The old state's flag bits are cleared before the new state's are set; locking or
        // re-setting the same state changes nothing.
        if (!stateLocked && newState != state) {
            if (state != 0) {
                flags &= ~UnitDef.stateFlags[state];
            }
            state = newState;
            if (state != 0) {
                flags |= UnitDef.stateFlags[state];
            }
        }
    }

    public final void setOverrideState(int newState) {
        if (stateLocked) {
            return;
        }
        if (newState != 0) {
            // Duration comes from lookupValue, with a minimum of 1 ms. Setting the same override
            // again restarts its timer.
            overrideTimer = Math.max(1, lookupValue(newState));
        }
        if (newState != overrideState) {
            if (overrideState != 0) {
                flags &= ~UnitDef.stateFlags[overrideState];
            }
            overrideState = newState;
            if (overrideState != 0) {
                flags |= UnitDef.stateFlags[overrideState];
            }
        }
    }

    public final boolean isNear(int x, int y, int radius) {
        // A unit without a positive radius is never near anything.
        if (unitType.radius <= 0) {
            return false;
        }
        // Shape 0 is a circle: near when the approximate distance is below the sum of the radii.
        // Shape 1 is a box of half-width radius and half-height halfHeight tested for strict
        // overlap with a square around the point. Position (100, 100) with radius 10 and
        // halfHeight 5, against (115, 100) with 6, overlaps on x from 109 to 110 and on y from 95
        // to 105.
        switch (unitType.shape) {
            case 0:
                if (GameCanvas.approxLength(x - pos[0], y - pos[1]) < unitType.radius + radius) {
                    return true;
                }
                return false;
            case 1: {
                final int left = Math.max(pos[0] - unitType.radius, x - radius);
                final int right = Math.min(pos[0] + unitType.radius, x + radius);
                final int top = Math.max(pos[1] - unitType.halfHeight, y - radius);
                final int bottom = Math.min(pos[1] + unitType.halfHeight, y + radius);
                if (left < right && top < bottom) {
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }
}
