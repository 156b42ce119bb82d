/**
 * Models one board unit: setState gives it a kind (unitKind), a type, a hit count (stage) and a
 * flags bitmask, then starts a pose through startAnimation, transition and updatePose.
 * updatePhysics does the frame-by-frame work. It pulls the spring offsets back toward the cell
 * origin and steps the current animation by holdFrames. When a pose finishes, it either asks
 * updatePose for the kind's base pose or turns a transforming unit into a random new state.
 * applyDamage spends stage and updates shared Game counters, score, sounds and effects, and draw
 * renders the unit and its overlays at the cell centre. serialize packs the persistent fields into
 * an 88-byte record, and recycleAll empties six static doubly linked pool lists.
 */
public final class GameUnit {
    /**
     * Six list heads, each the start of a doubly linked list chained through poolNext and
     * poolPrev; poolIndex records which head a unit sits under.
     */
    private static GameUnit[] pool = new GameUnit[6];

    /**
     * Computed once when the class is initialised, as ten times Game.delayUnit; applyDamage uses
     * it as the timeout for a destroyed kind 5 unit instead of defaultDelay.
     */
    static int cycleTicks = Game.delayUnit * 10;

    /**
     * Timeout given by applyDamage to every destroyed unit except kind 5.
     */
    static int defaultDelay = 350;

    /**
     * Slot in pool that holds this unit's list, or -1 when the unit is unlinked.
     */
    private int poolIndex = -1;

    private GameUnit poolNext;

    private GameUnit poolPrev;

    /**
     * Horizontal speed of offsetX; updatePhysics adds velocityX * elapsed / 1000 to the offset, so
     * this is measured per 1000 units of Game.frameDelta.
     */
    int velocityX;

    int velocityY;

    /**
     * Top-left of the unit's cell; draw and every spawned effect add half a cell to reach the
     * centre.
     */
    int originX;

    int originY;

    /**
     * Displacement from the origin that updatePhysics springs back to zero.
     */
    int offsetX;

    int offsetY;

    /**
     * Category chosen by setState (-1 means none); it selects the pose tables, the getFootprint
     * result and the sounds in applyDamage.
     */
    int unitKind;

    /**
     * Life-cycle code. 1 means settling toward rest, 3 destroyed, 4 hit or resting, 5 shielded
     * from further damage, 0 just transformed, 6 skips spring motion, and -1 is the starting
     * value.
     */
    int phase;

    int timeout;

    /**
     * Index into Game.frames of the sprite set in use, or -1 when the unit has no sprite.
     */
    int spriteIndex = -1;

    /**
     * Remaining plays of the current animation, as set by transition: 0 means idle, a positive
     * count drops by one per completed loop, and a negative value is never decremented, so it
     * loops forever.
     */
    byte holdFrames = 0;

    /**
     * Palette to draw with, or -1 for the sprite's own; once draw sets it to typeId it stays until
     * reset.
     */
    private int paletteIndex = -1;
    /**
     * Colour or type of the unit, -1 for untyped kinds; it is added to the sprite index, indexes
     * Game.killCounts and picks the palette.
     */
    int typeId;

    /**
     * Extra selector used by the kind 14 states; 0–5 for states 47–52 and 6 for state 53.
     */
    int subType = -1;

    int variant;

    /**
     * Number carried by the unit: it is drawn as digits, chooses the value poses for kind 1 and is
     * paid out as score on destruction.
     */
    int value;
    int flags;

    /**
     * Hit points or level; applyDamage subtracts from it and the unit dies at 0 or below.
     */
    int stage;

    short frame;

    /**
     * Counts updatePhysics calls spent on the current frame, compared with that frame's duration.
     */
    private byte frameTimer = 0;

    int animation = 0;

    /**
     * One sprite shared by all units and reused by every playEffect call.
     */
    static Sprite sharedEffect;

    /**
     * Overlay sprite drawn over the unit; it is created on the first setOverlay and cleared by
     * reset.
     */
    Sprite effect;

    /**
     * Sprite showing a small number or countdown, created by updatePose when needed and dropped
     * when the value is drawn as digits.
     */
    Sprite marker;
    /**
     * Index in Game.frames of the overlay image; it is kept only so serialize can store it.
     */
    int overlayIndex = -1;

    int overlayAnim = -1;
    /**
     * Stored by serialize as 1 or 0.
     */
    boolean flagged;

    /**
     * Not read or written here apart from serialize.
     */
    int extraA = 0;

    int extraB = 0;

    // unlinks every unit still held in the pool lists
    static void recycleAll() {
        // Each pass removes the current head of one list until that list is empty.
        for (int v = 0; v < GameUnit.pool.length; v++) {
            while (GameUnit.pool[v] != null) {
                GameUnit unit;
                // When the head is removed, poolPrev is null, so pool[poolIndex] is rewritten to
                // the next unit. That is what lets the while loop move on, and it ends once a null
                // next is stored.
                if ((unit = GameUnit.pool[v]).poolIndex >= 0) {
                    if (unit.poolPrev != null) {
                        unit.poolPrev.poolNext = unit.poolNext;
                    } else {
                        GameUnit.pool[unit.poolIndex] = unit.poolNext;
                    }
                    if (unit.poolNext != null) {
                        unit.poolNext.poolPrev = unit.poolPrev;
                    }
                }
                // Clearing the links leaves the removed unit fully detached, so a later insert
                // cannot follow stale pointers.
                unit.poolIndex = -1;
                unit.poolNext = null;
                unit.poolPrev = null;
            }
        }

    }

    /**
     * Starts with no sprite, no kind, stage 1, phase -1 and a fresh type from Game.nextTypeId();
     * setState is expected to give it a real kind afterwards.
     */
    public GameUnit() {
        poolIndex = -1;
        animation = 0;
        overlayIndex = -1;
        overlayAnim = -1;
        extraA = 0;
        extraB = 0;
        holdFrames = 0;
        subType = -1;
        frameTimer = (byte) 0;
        spriteIndex = -1;
        phase = -1;
        subType = -1;
        value = 0;
        effect = null;
        marker = null;
        flagged = false;
        stage = 1;
        flags = 0;
        typeId = Game.nextTypeId();
        unitKind = -1;
        overlayIndex = -1;
        overlayAnim = -1;
    }

    /**
     * Finds fr in Game.frames by reference and starts animation 0 on it as a loop; hold is not
     * read. If fr is absent, spriteIndex is left unchanged and only animation is zeroed.
     */
    final void setAnimation(Frame fr, int hold) {
        for (int v = 0; v < Game.frames.length; v++) {
            if (fr == Game.frames[v]) {
                spriteIndex = v;

                break;
            }
        }
        animation = 0;
        for (int v = 0; v < Game.frames.length; v++) {
            if (fr == Game.frames[v]) {
                startAnimation(v, 0, true);

                return;
            }
        }
    }

    /**
     * Lazily creates the shared sprite, then points it at fr and starts its animation 0; each call
     * replaces whatever the previous call showed.
     */
    static void playEffect(Frame fr) {
        if (sharedEffect == null) {
            sharedEffect = new Sprite();
        }
        sharedEffect.setImage(fr);
        sharedEffect.setAnimation(0, 1);
    }

    /**
     * Sets the requested pose, then lets updatePose override it by kind. For state 21, a kind 1
     * unit with flags 0x2025 and animation 2 keeps pose 2 because the 0x2000 bit maps it there; a
     * kind 1 unit asked for animation 10 would be moved to pose 0. Kind 14 keeps animIdx
     * untouched.
     */
    final void startAnimation(int sprIdx, int animIdx, boolean forward) {
        animation = animIdx;
        spriteIndex = sprIdx;

        // forward true maps to -1, which means loop forever; false plays once.
        transition(animIdx, forward ? -1 : 1);

        updatePose(true);
    }

    /**
     * Creates the overlay sprite on first use and records its frame index and animation for
     * serialize; immediate is not read. If fr is not in Game.frames, overlayIndex keeps its
     * previous value.
     */
    final void setOverlay(Frame fr, int animIdx, boolean immediate) {
        if (effect == null) {
            effect = new Sprite();
        }
        for (int v = 0; v < Game.frames.length; v++) {
            if (fr == Game.frames[v]) {
                overlayIndex = v;

                break;
            }
        }
        overlayAnim = animIdx;
        effect.setImage(fr);
        effect.setAnimation(animIdx, -1);
    }

    /**
     * Restores identity and combat fields and drops both overlay sprites so they are rebuilt
     * lazily. The sprite, animation, holdFrames, velocities, variant, timeout, extraA and extraB
     * keep their current values.
     */
    public final void reset() {
        phase = -1;
        value = 0;
        subType = -1;
        flagged = false;
        stage = 1;
        offsetY = 0;
        offsetX = 0;
        flags = 0;
        typeId = Game.nextTypeId();
        unitKind = -1;
        overlayIndex = -1;
        overlayAnim = -1;
        paletteIndex = -1; effect = null; marker = null;
    }

    /**
     * Turns the unit into one of the numbered states 0–58 by setting its kind, type, flags and
     * starting pose; any other s only clears flags. Flags start from 0, so each case's bits
     * replace the old set.
     */
    final void setState(int s) {
        flags = 0;
        switch (s) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            unitKind = 1;
            typeId = Game.presetTypes[s];
            // 38 is 0x26, the same bits applyDamage restores on a surviving kind 1 unit.
            addFlags(38);
            startAnimation(0 + typeId, 0, true);
            break;
        case 6:
            unitKind = 1;
            typeId = Game.nextTypeId();
            addFlags(38);
            startAnimation(0 + typeId, 0, true);
            break;
        case 7:
            unitKind = 2;
            typeId = Game.nextTypeId();
            addFlags(46);
            startAnimation(0 + typeId, 10, true);
            break;
        case 8:
            unitKind = 3;
            typeId = Game.nextTypeId();
            addFlags(46);
            startAnimation(0 + typeId, 19, true);
            break;
        case 9:
            unitKind = 4;
            typeId = Game.nextTypeId();
            addFlags(46);
            startAnimation(0 + typeId, 28, true);
            break;
        case 10:
            // Kinds 5–8, 12, 15 and 14 in states 47–52 have no type, so they never touch kill
            // counts or the type palette.
            typeId = -1;
            unitKind = 5;
            addFlags(42);
            startAnimation(20, 0, true);
            break;
        case 11:
            unitKind = 12;
            addFlags(1);
            startAnimation(23, 0, true);
            typeId = -1;
            break;
        case 12:
            typeId = -1;
            unitKind = 13;
            // 65 is 0x41, and its 0x40 bit makes updatePhysics and draw skip this unit's sprite
            // entirely, which is why no animation is started for states 12, 13, 34 and 53.
            addFlags(65);

            break;
        case 13:
            typeId = -1;
            subType = -1;
            unitKind = 14;
            addFlags(65);

            break;
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
            typeId = -1;
            unitKind = 6;
            // States 14–18 give stage 1–5, which also sets the pose (stage - 1) and the
            // getFootprint result; for example, state 16 gives stage 3, pose 2 and footprint 4.
            stage = s - 14 + 1;
            addFlags(49);
            startAnimation(7, 0 + stage - 1, true);
            break;
        case 19:
            typeId = -1;
            unitKind = 7;
            // 1201 is 0x4B1; it includes 0x80 but also 0x10, so unlike states 20 and 44 no
            // moveBudget marker is shown.
            addFlags(1201);
            startAnimation(13, 0, true);
            break;
        case 20:
            typeId = -1;
            unitKind = 8;
            addFlags(161);
            startAnimation(11, 0, true);
            break;
        case 21:
            unitKind = 1;
            stage = 1;
            typeId = Game.nextTypeId();
            // 8229 is 0x2025; updatePose maps its 0x2000 bit to pose 2, or 58 for the target
            // colour, matching the pose requested here.
            addFlags(8229);
            startAnimation(0 + typeId, 2, true);
            break;
        case 22:
            value = 24;
            unitKind = 10;
            typeId = Game.nextTypeId();
            // 8741 is 0x2225: the 0x200 bit makes draw show value as digits, and 0x2000 selects
            // overlay animation 1, which setOverlay is given explicitly here.
            addFlags(8741);
            // setAnimation runs updatePose before the overlay exists, so the overlay's animation
            // is set afterwards by setOverlay; with value 24 the marker is dropped and draw prints
            // the digits 2 and 4.
            setAnimation(Game.frames[17], 0);
            setOverlay(Game.frames[19], 1, true);
            break;
        case 23:
            value = 9;
            unitKind = 10;
            typeId = Game.nextTypeId();
            // 550 is 0x226: it has 0x200 without 0x2000, so overlay animation 0; value 9 is drawn
            // as the single digit animation 9.
            addFlags(550);
            setAnimation(Game.frames[17], 0);
            setOverlay(Game.frames[19], 0, true);
            break;
        case 24:
            value = Game.randomValue(10);
            unitKind = 10;
            typeId = Game.nextTypeId();
            addFlags(550);
            setAnimation(Game.frames[17], 0);
            setOverlay(Game.frames[19], 0, true);
            break;
        case 25:
            value = 7;
            unitKind = 10;
            typeId = Game.nextTypeId();
            addFlags(550);
            setAnimation(Game.frames[17], 0);
            setOverlay(Game.frames[19], 0, true);
            break;
        case 26:
            value = 5;
            unitKind = 10;
            typeId = Game.nextTypeId();
            addFlags(550);
            setAnimation(Game.frames[17], 0);
            setOverlay(Game.frames[19], 0, true);
            break;
        case 27:
            unitKind = 10;
            typeId = Game.nextTypeId();
            value = 13;
            addFlags(550);
            setAnimation(Game.frames[17], 0);
            setOverlay(Game.frames[19], 0, true);
            break;
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
            unitKind = 1;
            typeId = Game.nextTypeId();
            // The variant is derived from the type just drawn, so typeId must be assigned first.
            variant = Game.nextPieceType(typeId);
            addFlags(294);
            startAnimation(0 + typeId, 0, true);
            break;
        case 34:
            typeId = -1;
            unitKind = 16;
            addFlags(65);

            break;
        case 35:
            unitKind = -1;

            break;
        case 36:
            typeId = -1;
            unitKind = 15;
            addFlags(2);
            startAnimation(16, 0, true);
            break;
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
            unitKind = 1;
            stage = 2;
            // States 37–42 index presetTypes 0–5, the same presets as states 0–5 but at stage 2,
            // whose base pose is 37.
            typeId = Game.presetTypes[s - 37];
            addFlags(4134);
            startAnimation(0 + typeId, 37, true);
            break;
        case 43:
            unitKind = 1;
            stage = 2;
            typeId = Game.nextTypeId();
            addFlags(4134);
            startAnimation(0 + typeId, 37, true);
            break;
        case 44:
            typeId = -1;
            unitKind = 8;
            addFlags(4225);
            startAnimation(12, 0, true);
            break;
        case 45:
            typeId = -1;
            unitKind = 6;
            stage = 1;
            addFlags(4129);
            startAnimation(30, 0, true);
            break;
        case 46:
            unitKind = 1;
            stage = 1;
            typeId = Game.nextTypeId();
            // 10277 is 0x2825; its 0x800 bit selects pose 5, or 61 for the target colour, and
            // makes the next applyDamage remove that bit instead of costing stage.
            addFlags(10277);
            startAnimation(0 + typeId, 5, true);
            break;
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
            typeId = -1;
            subType = s - 47;
            unitKind = 14;

            short itemId;

            boolean useAnimation1;

            // The looked-up entry chooses the kind 14 pose: animation 0 for ids 4, 5, 20, 29 and
            // 30, and animation 1 otherwise; updatePose keeps it because kind 14 preserves its
            // animation.
            if ((itemId = Game.readField(53 + Game.stageIndex, Game.entryIndex,
                    7 + subType)) != 4 && itemId != 5 && itemId != 29
                    && itemId != 30 && itemId != 20) {
                useAnimation1 = true;
            }
            else {
                useAnimation1 = false;
            }
            startAnimation(24, useAnimation1 ? 1 : 0, true);
            addFlags(1);
            break;
        case 53:
            typeId = -1;
            // s - 47 is 6 here, one past the range used by states 47–52.
            subType = s - 47;
            unitKind = 14;
            addFlags(65);

            break;
        case 54:
            unitKind = 1;
            typeId = Game.nextTypeId();
            value = 3;
            addFlags(38);
            startAnimation(0 + typeId, 46, true);
            break;
        case 55:
            unitKind = 10;
            typeId = Game.nextTypeId();
            value = 18;
            addFlags(550);
            setAnimation(Game.frames[17], 0);
            setOverlay(Game.frames[19], 0, true);
            break;
        case 56:
            unitKind = 10;
            typeId = Game.nextTypeId();
            value = 24;
            addFlags(550);
            setAnimation(Game.frames[17], 0);
            setOverlay(Game.frames[19], 0, true);
            break;
        case 57:
            unitKind = 1;
            typeId = Game.nextTypeId();
            addFlags(38);
            startAnimation(0 + typeId, 0, true);
            break;
        case 58:
            value = Game.randomValue(18);
            unitKind = 10;
            typeId = Game.nextTypeId();
            addFlags(8741);
            setAnimation(Game.frames[17], 0);
            setOverlay(Game.frames[19], 1, true);
            break;
        }
    }

    /**
     * Maps the kind to a fixed number; kind 6 grows with stage (1 for stage up to 2, then 4, 5,
     * 6), kind 9 falls through to 7, and kinds without a case, such as -1 and 16, give -1.
     */
    final int getFootprint() {
        switch (unitKind) {
        case 1:
        case 11:
        case 12:
        case 13:
        case 15:
        case 17:
            return 0;
        case 2:
        case 3:
        case 4:
        case 5:
            return 1;
        case 6:
            if (stage <= 1) {
                return 1;
            }
            if (stage == 2) {
                return 1;
            }
            if (stage == 3) {
                return 4;
            }
            if (stage == 4) {
                return 5;
            }
            if (stage >= 5) {
                return 6;
            }

            break;
        case 7:
            return 8;
        case 8:
            return 9;
        case 9:
            break;
        case 10:
            return 1;
        case 14:
            return 5;
        default:
            return -1;
        }
        return 7;
    }

    final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    final int getAnimation() {
        return animation;
    }

    /**
     * True once transition's play count has run out; a looping pose (holdFrames -1) never reaches
     * 0.
     */
    final boolean isIdle() {
        return holdFrames == 0 ? true : false;
    }

    /**
     * Loops pose 46, but only switches if idle or currently showing another pose.
     */
    final void startWalk() {
        transition(46, -1);
    }

    /**
     * Plays a kind-specific pose once; for kind 1 the stage 2 check wins over the target colour
     * check, so a stage 2 unit of the target colour gets 44. Kinds other than 1–4 get pose 0.
     */
    final void stepForward() {
        int idx = 0;
        if (unitKind == 1) {
            if (stage == 2) {
                idx = 44;
            }
            else if (Game.targetColor >= 0 && typeId == Game.targetColor) {
                idx = 64;
            }
            else {
                idx = 8;
            }
        }
        else if (unitKind == 2) {
            idx = 17;
        }
        else if (unitKind == 3) {
            idx = 26;
        }
        else if (unitKind == 4) {
            idx = 35;
        }
        transition(idx, 1);
    }

    /**
     * Mirror of stepForward with each pose one higher: 45, 65, 9, 18, 27 and 36.
     */
    final void stepBackward() {
        int idx = 0;
        if (unitKind == 1) {
            if (stage == 2) {
                idx = 45;
            }
            else if (Game.targetColor >= 0 && typeId == Game.targetColor) {
                idx = 65;
            }
            else {
                idx = 9;
            }
        }
        else if (unitKind == 2) {
            idx = 18;
        }
        else if (unitKind == 3) {
            idx = 27;
        }
        else if (unitKind == 4) {
            idx = 36;
        }
        transition(idx, 1);
    }

    /**
     * Pose indices are laid out by kind: kind 1 uses 0–9 normally, 37–45 at stage 2, 46–55 with a
     * value, and 56–65 for the special type; kinds 2, 3 and 4 start at 10, 19 and 28; kind 14 keeps
     * the animation it was started with.
     */
    final void updatePose(boolean forward) {
        // Kinds without their own branch default to stage - 1, so a kind 6 unit at stage 3 shows
        // pose 2.
        int offset = 0 + stage - 1;
        if (unitKind == 1) {
            if (stage == 2) {
                offset = 37;
            }
            else if (value > 0) {
                offset = 46;
            }
            else if (Game.targetColor >= 0 && typeId == Game.targetColor) {
                offset = 56;
            }
            else {
                offset = 0;
            }
            // The 0x800 and 0x2000 bits override every earlier pick, stage 2's 37 included, and
            // 0x800 takes priority when both are set.
            if ((flags & 0x800) != 0) {
                if (Game.targetColor >= 0 && typeId == Game.targetColor) {
                    offset = 61;
                }
                else {
                    offset = 5;
                }
            }
            else if ((flags & 0x2000) != 0) {
                if (Game.targetColor >= 0 && typeId == Game.targetColor) {
                    offset = 58;
                }
                else {
                    offset = 2;
                }
            }
        }
        else if (unitKind == 2) {
            offset = 10;
        }
        else if (unitKind == 3) {
            offset = 19;
        }
        else if (unitKind == 4) {
            offset = 28;
            if ((flags & 0x4000) != 0) {
                offset = 29;
            }
        }
        else if (unitKind == 14) {
            offset = animation;
        }
        else if ((flags & 0x200) != 0) {
            if ((flags & 0x2000) != 0) {
                if (effect != null) {
                    effect.setAnimation(1, forward ? -1 : 1);
                }
            }
            else if (effect != null) {
                effect.setAnimation(0, forward ? -1 : 1);
            }
            if (value < 5) {
                if (marker == null) {
                    marker = new Sprite();
                    marker.setImage(Game.frames[22]);
                }
                marker.setAnimation(10 + value, forward ? -1 : 1);
            }
            else {
                marker = null;
            }
        }
        else if ((flags & 0x80) != 0 && (flags & 0x10) == 0
                && Game.moveBudget > 0) {
            // While moveBudget > 0 the pose is picked from it, e.g. moveBudget 3 gives animation
            // 33 and marker animation 7.
            offset = 36 - Game.moveBudget;
            if (marker == null) {
                marker = new Sprite();
                marker.setImage(Game.frames[34]);
            }
            marker.setAnimation(10 - Game.moveBudget, -1);
        }
        // forward loops the chosen pose; otherwise it plays once.
        transition(offset, forward ? -1 : 1);
    }

    /**
     * Plays the resting pose once, defaulting to 12 + stage - 1 for other kinds. Units with bit
     * 0x1 keep their current pose, and updatePhysics calls this when a spring settles.
     */
    final void setIdlePose(boolean forward) {
        int offset = 12 + stage - 1;
        if (unitKind == 1) {
            if (stage == 2) {
                offset = 40;
            }
            else if (value > 0) {
                offset = 49;
            }
            else if (Game.targetColor >= 0 && typeId == Game.targetColor) {
                offset = 60;
            }
            else {
                offset = 4;
            }
        }
        else if (unitKind == 2) {
            offset = 13;
        }
        else if (unitKind == 3) {
            offset = 22;
        }
        else if (unitKind == 4) {
            offset = 31;
        }
        if ((flags & 0x1) == 0) {
            transition(offset, 1);
        }
    }

    /**
     * Plays the kind's action pose with the caller's dir as the play count; kinds other than 1–4
     * use pose 21.
     */
    final void setActionPose(int dir) {
        int offset = 21;
        if (unitKind == 1) {
            if (stage == 2) {
                offset = 42;
            }
            else if (value > 0) {
                offset = 51;
            }
            else if (Game.targetColor >= 0 && typeId == Game.targetColor) {
                offset = 62;
            }
            else {
                offset = 6;
            }
        }
        else if (unitKind == 2) {
            offset = 15;
        }
        else if (unitKind == 3) {
            offset = 24;
        }
        else if (unitKind == 4) {
            offset = 33;
        }
        transition(offset, dir);
    }

    /**
     * Loops the kind's run pose (default 21); vertical does not affect the choice.
     */
    final void setRunPose(boolean vertical) {
        int offset = 21;
        if (unitKind == 1) {
            if (stage == 2) {
                offset = 43;
            }
            else if (value > 0) {
                offset = 52;
            }
            else if (Game.targetColor >= 0 && typeId == Game.targetColor) {
                offset = 63;
            }
            else {
                offset = 7;
            }
        }
        else if (unitKind == 2) {
            offset = 16;
        }
        else if (unitKind == 3) {
            offset = 25;
        }
        else if (unitKind == 4) {
            offset = 34;
        }
        transition(offset, -1);
    }

    /**
     * Plays the kind's standing pose with the caller's dir as the play count; kinds other than 1–4
     * use pose 15.
     */
    final void setStandPose(int dir) {
        int offset = 15;
        if (unitKind == 1) {
            if (stage == 2) {
                offset = 38;
            }
            else if (value > 0) {
                offset = 47;
            }
            else if (Game.targetColor >= 0 && typeId == Game.targetColor) {
                offset = 57;
            }
            else {
                offset = 1;
            }
        }
        else if (unitKind == 2) {
            offset = 11;
        }
        else if (unitKind == 3) {
            offset = 20;
        }
        else if (unitKind == 4) {
            offset = 29;
        }
        transition(offset, dir);
    }

    /**
     * Reports whether the unit shows its base pose. For a kind 1 unit below stage 2 with a value,
     * this is true whatever the animation is. A 0x2000 kind 1 unit also counts when on pose 2, and
     * kinds outside 1–4 always return false.
     */
    final boolean isAtEnd() {
        int anim = animation;
        if (unitKind == 1) {
            if (stage == 2) {
                if (anim == 37) {
                    return true;
                }
            }
            else {
                if (value > 0) {
                    return true;
                }
                if (Game.targetColor >= 0 && typeId == Game.targetColor) {
                    if (anim == 56) {
                        return true;
                    }
                }
                else if (anim == 0) {
                    return true;
                }
            }
            if ((flags & 0x2000) != 0) {
                if (anim == 2) {
                    return true;
                }
            }
        }
        else if (unitKind == 2) {
            if (anim == 10) {
                return true;
            }
        }
        else if (unitKind == 3) {
            if (anim == 19) {
                return true;
            }
        }
        else if (unitKind == 4) {
            if (anim == 28) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also zeroes the horizontal offset, so the spring restarts from a purely vertical
     * displacement.
     */
    final void setOffsetY(int offset) {
        offsetX = 0;
        offsetY = offset;
    }

    final void addFlags(int f) {
        flags |= f;
    }

    final void removeFlags(int f) {
        flags &= ~f;
    }

    /**
     * True if any bit of f is set, not all of them.
     */
    final boolean hasFlag(int f) {
        if ((flags & f) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    final boolean strike() {
        return applyDamage(1);
    }

    /**
     * Returns true only when this hit destroys the unit. A dmg of 999 kills without counting
     * toward goals or paying score, while phase 5 and the 0x8000 bit ignore the hit entirely.
     */
    final boolean applyDamage(int dmg) {
        boolean destroyed = false;
        // Phase 5 survives to the end only through the 0x10000 return below; other surviving hits
        // end in phase 4 or 1.
        if (phase == 5) {
            return false;
        }
        if ((flags & 0x8000) != 0) {
            return false;
        }
        // A 0x800 unit loses that bit along with 0x2000 and 0x1 instead of stage, gains 0x2, and
        // is re-posed without the shield; the stage is untouched.
        if ((flags & 0x800) != 0) {
            addFlags(0x2);
            removeFlags(0x2801);
            phase = 4;
            updatePose(true);
            Game.playSound(23);
            Game.spawnEffect(originX + offsetX + (Game.cellWidth >> 1), originY
                    + offsetY + (Game.cellHeight >> 1), 4103, 7, 0, 999999,
                    0, 0);
            return false;
        }
        else if ((flags & 0x2000) != 0) {
            addFlags(2);
            removeFlags(0x2001);
            addFlags(262144);
            phase = 4;
            updatePose(true);
            Game.playSound(31);
            Game.spawnEffect(originX + offsetX + (Game.cellWidth >> 1), originY
                    + offsetY + (Game.cellHeight >> 1), 4104, 7, 0, 999999,
                    0, 0);
            return false;
        }
        // For example, stage 2 hit with dmg 1 leaves stage 1 and takes the survivor path, while
        // stage 1 reaches 0 and the unit is destroyed.
        stage -= dmg;
        if (stage > 0) {
            phase = 5;
        }
        // Surviving units of kinds other than 1 get a stage-dependent effect and a fresh base pose
        // instead of the hit pose below.
        if (stage > 0 && unitKind != 1) {
            Game.spawnEffect(originX + offsetX + (Game.cellWidth >> 1), originY
                    + offsetY + (Game.cellHeight >> 1), 4095 + spriteIndex, 27
                            + stage - 1, 0, 999999, 0, 0);
            updatePose(true);
        }
        else {
            // Only a surviving kind 1 plays sound 28; dying kinds 7 and 8 play 30 and 20, and
            // other kinds are silent here.
            if (unitKind == 1 && stage > 0) {
                Game.playSound(28);
            }
            else if (unitKind != 6) {
                if (unitKind == 7) {
                    Game.playSound(30);
                }
                else if (unitKind == 8) {
                    Game.playSound(20);
                }
            }
            // Picks the one-shot hit pose: for kind 1, stage 1 here means a stage 2 unit just hit,
            // which shows 39; the target colour shows 59 and other kind 1 units show 3. Kinds 2–4
            // use 12, 21 and 30, and every other kind uses 7.
            int anim = 7;
            if (unitKind == 1) {
                if (stage == 1) {
                    anim = 39;
                }
                else if (Game.targetColor >= 0 && typeId == Game.targetColor) {
                    anim = 59;
                }
                else {
                    anim = 3;
                }
            }
            else if (unitKind == 2) {
                anim = 12;
            }
            else if (unitKind == 3) {
                anim = 21;
            }
            else if (unitKind == 4) {
                anim = 30;
            }
            transition(anim, 1);
            // A 0x10000 unit never dies: it is put back to stage 1 and returns while pose 7 plays.
            // When that one-shot ends, updatePhysics replaces the unit with a random state.
            if ((flags & 0x10000) != 0) {
                stage = 1;
                phase = 5;
                Game.spawnEffect(originX + offsetX + (Game.cellWidth >> 1), originY
                        + offsetY + (Game.cellHeight >> 1), 14, 6, typeId,
                        999999, 0, 0);

                return false;
            }
        }
        // Goals are read as three triples of type and target count; the test is equality, so the
        // sound and the 500 ms Thread.sleep on the calling thread happen only on the kill that
        // reaches the target. For example, a goal of type 2 with count 5 fires on the fifth type 2
        // kill.
        if (typeId >= 0 && stage <= 0 && dmg != 999) {
            Game.killCounts[typeId]++;
            for (int v = 0; v < 3; v++) {
                if (Game.goals[v * 3] == typeId
                        && Game.killCounts[typeId] == Game.goals[v * 3 + 1]) {
                    Game.playSound(58);
                    try {
                        Thread.sleep(500);
                    } catch (Exception exception) {
                    }
                }
            }
        }
        if (unitKind == 1 && stage <= 0 && dmg != 999) {
            if (Game.endless) {
                // In endless mode the value is banked as value * 1000, so a value of 3 adds 3000
                // to Game.deferredScore; otherwise Game.addScore receives the raw value.
                Game.deferredScore += value * 1000;
            }
            else {
                Game.addScore(value, false, 800);
            }
            if (value > 0) {
                // Two particle bursts start at the cell centre, the first nudged sideways by a
                // random drift from Game.randomInt(-5, 6).
                short attrib = Game.readField(19, 1, 2);
                short op = Game.readField(19, 1, 3);
                int drift = Game.randomInt(-5, 6);
                Game.spawnParticles(originX + offsetX + (Game.cellWidth >> 1) + drift, originY
                        + offsetY + (Game.cellHeight >> 1), attrib, op, 5000, 13, 299, 0, 3, 1, 100);
                Game.spawnParticles(originX + offsetX + (Game.cellWidth >> 1), originY
                        + offsetY + (Game.cellHeight >> 1), attrib, op, 5000, 4095 + typeId, 55, 0, 1, 99, 0);
                Game.playSound(41);
            }
        }
        // Destroyed units enter phase 3, which stops frame-driven re-posing and the number
        // overlay; kind 5 waits cycleTicks instead of defaultDelay, and kind 7 sets Game.blocked.
        if (stage <= 0) {
            phase = 3;
            timeout = defaultDelay;
            destroyed = true;
            switch (unitKind) {
            case 5:
                timeout = cycleTicks;

                break;

            case 7:
                Game.blocked = true;

                break;

            }
        }
        else {
            phase = 4;
            // A surviving kind 1 gets its base flags back (0x26) and phase 1, so updatePhysics
            // returns it to rest and then shows its idle pose.
            if (unitKind == 1) {
                flags = 0;
                addFlags(0x26);
                phase = 1;
            }
        }
        // Every typed unit, dead or alive, emits effect 14 with its type at the cell centre.
        if (typeId >= 0) {
            Game.spawnEffect(originX + offsetX + (Game.cellWidth >> 1), originY
                    + offsetY + (Game.cellHeight >> 1), 14, 6, typeId, 999999, 0, 0);
        }
        return destroyed;
    }

    private boolean isReady() {
        return holdFrames == 0 ? true : false;
    }

    /**
     * Advances the spring offsets and the animation for one tick. Motion is skipped while a
     * 0x10000 unit plays its pose 7 transform, but its frames still advance below, so the
     * transform can finish.
     */
    final void updatePhysics() {
        GameUnit unit = this;
        if (unit.spriteIndex != -1 && !unit.isReady()
                && unit.phase != 3
                && unit.hasFlag(0x10000)
                && unit.animation == 7) {
        }
        else {
            // Caps the step so a long pause cannot fling the offset: a frameDelta of 200 is
            // treated as 50.
            int elapsed = Game.frameDelta;
            if (elapsed > 50) {
                elapsed = 50;
            }
            // A phase 1 unit already at rest settles at once into phase 4 with its idle pose.
            if (unit.phase == 1 && unit.velocityY == 0
                    && unit.offsetY == 0 && unit.velocityX == 0
                    && unit.offsetX == 0) {
                unit.phase = 4;
                unit.setIdlePose(false);
            }
            else if (unit.phase != 6) {
                if (unit.offsetY != 0 || unit.velocityY != 0) {
                    if (unit.offsetY < 0) {
                        // The velocity is pushed toward zero offset, like a spring; with
                        // springAccel 2000 and 50 ms elapsed, velocityY grows by 100 per step,
                        // capped at maxSpeed.
                        unit.velocityY += Game.springAccel * elapsed / 1000;
                        if (unit.velocityY > Game.maxSpeed) {
                            unit.velocityY = Game.maxSpeed;
                        }
                    }
                    else if (unit.offsetY > 0) {
                        unit.velocityY -= Game.springAccel * elapsed / 1000;
                        if (unit.velocityY < -Game.maxSpeed) {
                            unit.velocityY = -Game.maxSpeed;
                        }
                    }
                    int prev = unit.offsetY;
                    unit.offsetY += unit.velocityY * elapsed / 1000;
                    // the offset crossed its rest position
                    if (prev <= 0 && unit.offsetY > 0
                            || prev >= 0 && unit.offsetY < 0) {
                        // A settling unit stops on its first crossing and snaps both axes to rest,
                        // so it never bounces.
                        if (unit.phase == 1) {
                            unit.velocityY = 0;
                            unit.offsetY = 0;
                            unit.offsetX = 0;
                            unit.phase = 4;
                            unit.setIdlePose(false);
                        }
                        else {
                            // Other units bounce: the velocity is divided by bounceDamping and the
                            // offset restarts from zero by one step of that velocity; for example,
                            // with damping 2 a crossing at velocityY 400 continues at 200. Once
                            // the speed is under minSpeed the axis stops.
                            unit.velocityY /= Game.bounceDamping;
                            if (Math.abs(unit.velocityY) < Game.minSpeed) {
                                unit.velocityY = 0;
                                unit.offsetY = 0;
                                if (unit.phase == 1) {
                                    unit.setIdlePose(false);
                                    unit.phase = 4;
                                }
                            }
                            else {
                                unit.offsetY = 0 + unit.velocityY
                                        * elapsed / 1000;
                            }
                        }
                    }
                }
                // The horizontal axis uses the same spring and bounce but never changes phase or
                // pose.
                if (unit.offsetX != 0 || unit.velocityX != 0) {
                    if (unit.offsetX < 0) {
                        unit.velocityX += Game.springAccel * elapsed / 1000;
                        if (unit.velocityX > Game.maxSpeed) {
                            unit.velocityX = Game.maxSpeed;
                        }
                    }
                    else if (unit.offsetX > 0) {
                        unit.velocityX -= Game.springAccel * elapsed / 1000;
                        if (unit.velocityX < -Game.maxSpeed) {
                            unit.velocityX = -Game.maxSpeed;
                        }
                    }
                    int prev = unit.offsetX;
                    unit.offsetX += unit.velocityX * elapsed / 1000;
                    if (prev <= 0 && unit.offsetX > 0
                            || prev >= 0 && unit.offsetX < 0) {
                        unit.velocityX /= Game.bounceDamping;
                        if (Math.abs(unit.velocityX) < Game.minSpeed) {
                            unit.velocityX = 0;
                            unit.offsetX = 0;
                        }
                        else {
                            unit.offsetX = 0 + unit.velocityX
                                    * elapsed / 1000;
                        }
                    }
                }
            }
        }
        // Bit 0x40 freezes the animation and the overlay sprites as well as hiding the unit in
        // draw.
        if ((flags & 0x40) == 0) {
            if (spriteIndex != -1) {
                GameUnit self = this;
                int delay = 0;
                if (animation >= 0) {
                    delay = Game.frames[self.spriteIndex].getFrameDuration(
                            self.animation, self.frame);
                }
                // frameTimer counts calls rather than time, so a frame with duration d stays for d
                // + 1 calls.
                if (frame < Game.frames[spriteIndex].getFrameCount(animation) - 1) {
                    if (frameTimer >= delay) {
                        frame++;
                        frameTimer = 0;
                    }
                    else {
                        frameTimer++;
                    }
                }
                else if (holdFrames != 0) {
                    if (holdFrames > 0) {
                        holdFrames--;
                    }
                    frame = 0;
                }
                // When a one-shot pose runs out (holdFrames 1 becomes 0), this same call either
                // transforms the unit or asks updatePose for the looping base pose.
                if (spriteIndex != -1 && isReady()
                        && phase != 3) {
                    // The transform picks the new state from roll bands of 10 to 20 each: for
                    // example, 42 gives state 43, 70 gives 7 and 110 gives 9. Flags are cleared
                    // and phase set to 0 after setState, and stage is reset before it, though
                    // states 14–18 then set their own.
                    if (hasFlag(0x10000) && animation == 7) {
                        stage = 1;
                        int newState = 6;
                        int roll;
                        if ((flags & 0x20000) != 0) {
                            // With 0x20000 the roll starts at 65, so only states 7, 8, 9 and 10
                            // (or 6 at exactly 125) can come out, e.g. a roll of 90 gives state
                            // 8.
                            roll = Game.randomInt(60 + 5, 125);
                        }
                        else {
                            roll = Game.randomInt(0, 125);
                        }
                        if (roll < 10) {
                            newState = 14;
                        }
                        else if (roll < 20) {
                            newState = 15;
                        }
                        else if (roll < 30) {
                            newState = 17;
                        }
                        else if (roll < 40) {
                            newState = 19;
                        }
                        else if (roll < 50) {
                            newState = 43;
                        }
                        else if (roll < 65) {
                            newState = 23;
                        }
                        else if (roll < 85) {
                            newState = 7;
                        }
                        else if (roll < 105) {
                            newState = 8;
                        }
                        else if (roll < 115) {
                            newState = 9;
                        }
                        else if (roll < 125) {
                            newState = 10;
                        }
                        else {
                            newState = 6;
                        }
                        flags = 0;
                        setState(newState);
                        Game.playSound(85);
                        phase = 0;
                        if (Game.needsRefresh()) {
                            Game.refresh();
                        }
                    }
                    else {
                        updatePose(true);
                    }
                }
            }
            // Overlay sprites advance by the raw frameDelta, uncapped and in time units, unlike
            // the call-counted frames above.
            if (effect != null) {
                effect.update(Game.frameDelta);
            }
            if (marker != null) {
                marker.update(Game.frameDelta);
            }
        }
    }

    /**
     * Draws at the cell centre plus the spring offset and skips everything for 0x40 units; it
     * needs a valid spriteIndex, since it indexes Game.frames without a check.
     */
    final void draw() {
        int y = originY + offsetY + (Game.cellHeight >> 1);
        int x = originX + offsetX + (Game.cellWidth >> 1);
        if ((flags & 0x40) == 0) {
            // Numbered and transforming units are tinted with their type's palette, and
            // paletteIndex keeps that value on later draws.
            if ((flags & 0x200) != 0 || (flags & 0x10000) != 0) {
                paletteIndex = typeId;
            }
            // The sprite set is shared by all units, so its palette is put back right after
            // drawing.
            if (paletteIndex != -1) {
                int originalPalette = Game.frames[spriteIndex].getPalette();
                Game.frames[spriteIndex].setPalette(paletteIndex);
                Game.frames[spriteIndex].drawAnimation(Game.graphics, animation,
                        frame, x, y, 0);
                Game.frames[spriteIndex].setPalette(originalPalette);
            }
            else {
                Game.frames[spriteIndex].drawAnimation(Game.graphics, animation,
                        frame, x, y, 0);
            }
            if (effect != null) {
                effect.x = x;
                effect.y = y;
                // The frames[19] overlay is hidden on a unit without 0x200 and with value 0; any
                // other overlay is always drawn.
                if ((flags & 0x200) != 0 || value != 0
                        || this.effect == null
                        || Game.frames[19] == null
                        || this.effect.frame != Game.frames[19]) {
                    effect.draw();
                }
            }
            if ((flags & 0x200) != 0 && phase != 3) {
                // Values of 10 and above are printed as tens and units side by side, so 24 draws
                // animations 2 and 4; values 5–9 use one digit, and smaller values are shown by
                // the marker.
                if (value >= 10) {
                    Game.frames[22].drawAnimation(Game.graphics, value / 10, 0,
                            x - 5, y + 4, 0);
                    Game.frames[22].drawAnimation(Game.graphics, value % 10, 0,
                            x + 1, y + 4, 0);
                }
                else if (value >= 5) {
                    Game.frames[22].drawAnimation(Game.graphics, value, 0, x, y + 4,
                            0);
                }
                else if (marker != null) {
                    this.marker.x = x;
                    this.marker.y = y + 4;
                    marker.draw();
                }
            }
            else if ((flags & 0x80) != 0 && (flags & 0x10) == 0
                    && phase != 3
                    && Game.moveBudget > 0
                    && marker != null) {
                marker.x = x;
                marker.y = y;
                marker.draw();
            }
        }

    }

    /**
     * Switches only when idle or when a different pose is asked for, so requesting the running
     * looped pose again keeps its current frame. dir becomes the play count: -1 loops and 1 plays
     * once.
     */
    private void transition(int anim, int dir) {
        if (isIdle() || anim != animation) {
            animation = anim;
            frame = 0;
            holdFrames = (byte) dir;
        }
    }

    // appends the unit's 88-byte record after the given buffer
    public static byte[] serialize(GameUnit unit, byte[] buffer) {
        byte[] record;

        // Twenty-two ints are stored at 4-byte steps, filling 88 bytes. frame, frameTimer,
        // holdFrames, paletteIndex, the overlay sprites and the pool links are not stored.
        Game.writeValue((record = new byte[88]), 0, unit.velocityX);
        Game.writeValue(record, 4, unit.velocityY);
        Game.writeValue(record, 8, unit.originX);
        Game.writeValue(record, 12, unit.originY);
        Game.writeValue(record, 16, unit.offsetX);
        Game.writeValue(record, 20, unit.offsetY);
        Game.writeValue(record, 24, unit.unitKind);
        Game.writeValue(record, 28, unit.phase);
        Game.writeValue(record, 32, unit.timeout);
        Game.writeValue(record, 36, unit.spriteIndex);
        Game.writeValue(record, 40, unit.animation);
        Game.writeValue(record, 44, unit.overlayIndex);
        Game.writeValue(record, 48, unit.overlayAnim);
        Game.writeValue(record, 52, unit.typeId);
        Game.writeValue(record, 56, unit.subType);
        Game.writeValue(record, 60, unit.variant);
        Game.writeValue(record, 64, unit.value);
        Game.writeValue(record, 68, unit.flags);
        Game.writeValue(record, 72, unit.stage);
        if (unit.flagged) {
            Game.writeValue(record, 76, 1);
        }
        else {
            Game.writeValue(record, 76, 0);
        }
        Game.writeValue(record, 80, unit.extraA);
        Game.writeValue(record, 84, unit.extraB);
        byte[] out;

        // The output is the old buffer followed by this record, so feeding each result back in
        // builds one 88-byte record per unit; three units give 264 bytes.
        if (buffer != null) {
            out = new byte[record.length + buffer.length];
        }
        else {
            out = new byte[record.length];
        }
        if (buffer != null) {
            try {
                Game.copyBytes(buffer, out, 0, buffer.length);
            } catch (Exception exception) {
            }
        }
        try {
            if (buffer != null) {
                Game.copyBytes(record, out, buffer.length, record.length);
            }
            else {
                Game.copyBytes(record, out, 0, record.length);
            }
        } catch (Exception exception) {
        }
        return out;
    }


}
