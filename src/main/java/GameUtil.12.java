public final class GameUtil extends Game {
    static void initLevel() {
        redraw=false; activeCell=-1;
        if(cellCounts[level]>0) levelHasCells=true; else levelHasCells=false;
        if(needSave) { saveProgress(); needSave=false; }
        resetAllEntities(); selectedIndex=-1; moveCount=0;
        resetTimer(15); roundDone=false;
        int totalLv=nextGroup();
        bonusStage=false; stage=groupOf(level);
        if(continueFlag && stage==totalLv-1 && isGroupStart(level)) {
            bonusStage=true;
            // groupOffset is first set to the raw field from the previous stage's row, then
            // replaced by offsetInGroup of that value.
            groupOffset=offsetInGroup(groupOffset=readLevelField(53+(stage-1),0,28+mode));
            entryIndex=firstIndexOf(stage)+groupOffset;
        }
        int matchCount=-1;
        firstFlag=true; secondFlag=true; flagO=false; counterA=0; counterB=0;
        topSprite=new Sprite(); topSprite.setFrame(sprites[28]); topSprite.setOffset(0,1);
        if(sprites[25]!=null){bottomSprite=new Sprite();bottomSprite.setFrame(sprites[25]);bottomSprite.setOffset(0,-1);}
        animTick=0; cellSprites=new Sprite[8][10]; usedCells=0;
        if(cellGrid==null) cellGrid=new int[8][10]; hasCells=false;
        for(int iy=0;iy<10;iy++)
            for(int ix=0;ix<8;ix++) {
                cellGrid[ix][iy]=getMenuAction(ix,iy+10);
                if(cellGrid[ix][iy]>0){usedCells++;hasCells=true;}
            }
        cellFlags=new int[8][10]; buildCollisionMap();
        int gL=-1,gR=-1,gT=-1;
        // A value of 0 counts toward the board extent here, but usedCells only counts values above
        // 0.
        for(int ix=0;ix<8;ix++) for(int iy=0;iy<10;iy++) if(cellGrid[ix][iy]>=0&&gL==-1) gL=ix;
        for(int ix=7;ix>=0;ix--) for(int iy=0;iy<10;iy++) if(cellGrid[ix][iy]>=0&&gR==-1) gR=ix;
        // Rows are scanned from the bottom, so gT is the lowest row holding any value other than
        // -1.
        for(int iy=9;iy>=0;iy--) for(int ix=0;ix<8;ix++) if(cellGrid[ix][iy]!=-1&&gT==-1) gT=iy;
        // Boards reaching the last row (9) use half the top margin, except for the levels listed
        // here.
        if(gT>=9&&level!=108&&level!=70&&level!=37&&(level!=59||mode!=1)) boardTop=boardTopBase>>1; else boardTop=boardTopBase;
        // Centers the occupied columns by moving half a cell per empty column. With occupied
        // columns 1 to 5 and cellWidth 40, this is +(8-5-1)*20 = +40 and -1*20, a net +20.
        boardLeft=boardLeftBase; boardLeft+=(8-gR-1)*(cellWidth>>1); boardLeft-=gL* (cellWidth>>1);
        for(int iy=0;iy<10;iy++)
            for(int ix=0;ix<8;ix++)
                if(cellGrid[ix][iy]>0) { cellSprites[ix][iy]=new Sprite(); cellSprites[ix][iy].setFrame(sprites[10]);
                    // Each sprite is placed at the center of its cell.
                    cellSprites[ix][iy].x=boardLeft+ix*cellWidth+(cellWidth>>1); cellSprites[ix][iy].y=boardTop+iy*cellHeight+(cellHeight>>1);
                    cellSprites[ix][iy].setOffset(cellGrid[ix][iy]-1, -1); }
        initParticles(); hoverIndex=-1;
        if(cursorSprite==null) cursorSprite=new Sprite();
        resetCounter(15); resetCounter(22); resetCounter(19);
        slotValues=new int[6];
        for(int i=0;i<slotValues.length;i++) slotValues[i]=-1;
        slotCounts=new int[9]; flagC=false; inSlotMode=false;
        readyA=true; readyB=true; readyC=true; readyD=true; readyE=true;
        adjustScore(10,100); adjustScore(10,100);
        entryIndex=-1;
        // matchCount starts at -1, so the first entry with attribute 406 matches groupOffset 0. If
        // no entry matches, entryIndex stays -1.
        for(int i=0;i<levelData[53+stage].length;i++) {
            if(getAttr(53+stage,i)==406){ matchCount++; if(matchCount==groupOffset){entryIndex=i;break;} }
        }
        slotTimers=new int[7]; counters=new int[9]; spawnCount=0; boardActive=true; boardLocked=false; boardPaused=false;
        lastUsedSlot=-1; lastUsedA=-1; lastUsedB=-1; lastUsedC=-1; budget=0;
        if(bonusStage) budget=budgetStart=budgetMax=readLevelField(53+stage,entryIndex,20)*100;
        else { nextLevel=readLevelField(53+stage,entryIndex,24);
            // The value read above is kept only on the last level when isFinal is false; otherwise
            // it is -1.
            if(level<levelCount-1) nextLevel=-1; else if(isFinal) nextLevel=-1;
            hasTimer=false; resetState(); resetState();
            budget=readLevelField(53+stage,entryIndex,19)*100;
            budgetStart=readLevelField(53+stage,entryIndex,20)*100;
            budgetMax=readLevelField(53+stage,entryIndex,21)*100; }
        stats=new int[6]; statTotal=0; statLeft=0; statRight=0; statExtra=0; dirty=true; selectedSlot=-1;
        slotCounts[0]=readLevelField(53+stage,entryIndex,26);
        slotCounts[1]=readLevelField(53+stage,entryIndex,27);
        slotCounts[3]=readLevelField(53+stage,entryIndex,28);
        slotCounts[4]=readLevelField(53+stage,entryIndex,29);
        slotCounts[6]=readLevelField(53+stage,entryIndex,30);
        slotCounts[7]=readLevelField(53+stage,entryIndex,31);
        // Slots 2, 5 and 8 are not read from level data and always start at 0.
        slotCounts[5]=0; slotCounts[8]=0; slotCounts[2]=0;
        if(hudSprites==null) hudSprites=new Sprite[3];
        for(int i=0;i<3;i++){ if(hudSprites[i]==null) hudSprites[i]=new Sprite(); hudSprites[i].setFrame(null);}
        int lvIdx=firstIndexOf(stage)+groupOffset;
        if(bonusStage) labels[0]=""+(mode+1);
        else if(exceedsFirstCount(lvIdx)) labels[0]=""+(rankOf(lvIdx)+1);
        else labels[0]=""+(sumFirstCounts(stage)+groupOffset+1);
        counterC=0; counterD=0; flagX=false; animating=false; resetGameState(); initBuffers();
        markX=-1; markY=-1; flagX=false; flagY=false; frameCount=0;
        units=new GameUnit[8][20]; unitTypes=new int[8][20];
        // units was just recreated empty, so every board position is counted here.
        countTileTypes();
        // The limit is stored in milliseconds (field 23 times 1000). When field 6 is 1, the raw
        // seconds go to timeSecs and the level runs untimed, so the display shows -1.
        timed=true; timeLimit=readLevelField(53+stage,entryIndex,23)*1000;
        if(readLevelField(53+stage,entryIndex,6)==1) { timeSecs=readLevelField(53+stage,entryIndex,23); timed=false; }
        if(timed) timerDisplay=timeLimit/1000; else timerDisplay=-1;
        timeUp=false; if(nextLevel<0) timerValue=-1;
        int tableValue; loadType(tableValue=typeTable[firstIndexOf(stage)+groupOffset]); typeWeightValue=typeWeight(tableValue);
        updateFrame3(); spawnDelay=2500; spawnInterval=2000; spawnTimer=0;
        initAuxUnits();
        hintShown=false; hintDelay=2000; chargesUp=3; chargesDown=3; chargesLeft=3; chargesRight=3; chargeDelay=200;
        if(slotStates==null) slotStates=new int[6];
        for(int i=0;i<6;i++) slotStates[i]=-1;
        if(!isUnlocked(15)) lostFlag=true;
        tutorialShown=false; pendingTaps=0; pendingDrags=0; refreshToolbar(); paused=false; score=0; combo=0; bonus=0;
    }

    // Counts the empty board positions whose tile is one of the special kinds.
    private static void countTileTypes() {
        countA=0; countB=0;
        for(int iy=0;iy<20;iy++) for(int ix=0;ix<8;ix++){
            if(units[ix][iy]==null){ int tp=getTile(ix,iy);
                switch(tp) {
                    case 23: case 25: case 26: case 27:
                    case 56: case 55: countB++; break;
                    case 36: countA++; break;
                    default: break; } } }
    }

    static void prepareBoard() {
        int matchCount=-1; entryIndex=-1;
        for(int i=0;i<levelData[53+stage].length;i++) if(getAttr(53+stage,i)==406){matchCount++;if(matchCount==groupOffset){entryIndex=i;break;}}
        // Seeded before any nextType call, so the rerolls below follow from this level entry.
        seedRandom(readLevelField(53+stage,entryIndex,14));
        // A zero or negative type count falls back to 5.
        typeCount=readLevelField(53+stage,entryIndex,22); if(typeCount<=0) typeCount=5;
        unitPool=new GameUnit[200]; for(int i=0;i<200;i++){GameUnit g=new GameUnit(); unitPool[i]=g;}
        // Shift the existing units up by two rows, dropping the ones that fall off the top.
        for(int iy=0;iy<20;iy++) for(int ix=0;ix<8;ix++){
            // Rows are scanned upward, so a unit moved to iy-2 lands in a row already visited and
            // is never moved twice; units in rows 0 to 2 are dropped and marked with phase -1.
            if(units[ix][iy]!=null){ if(iy<=2){ units[ix][iy].phase=-1; units[ix][iy]=null;} else { units[ix][iy-2]=units[ix][iy]; units[ix][iy]=null; } }
        }
        for(int iz=0;iz<20;iz++) for(int ix=0;ix<8;ix++){
            if(units[ix][iz]==null){ int tID; if((tID=getTile(ix,iz))==-1) units[ix][iz]=null; else units[ix][iz]=allocateSprite(tID); }
        }
        // Reroll units that already form a line; after too many rerolls the whole scan starts again.
        boolean addFx=true;
        // Setting addFx stops the rerolls in the inner loop; the rest of the for loops then run
        // without rerolling, and the while loop scans again from the start.
        while(addFx) {
            addFx=false;
            for(int iz=0;iz<20;iz++) for(int ix=0;ix<8;ix++) if(units[ix][iz]!=null&&units[ix][iz].hasFlag(4)) {
                boolean z=true; int cnt=0;
                while(z&&!addFx){
                    int objID=getObjectId(ix,iz);
                    if(z=hasLineOfThree(ix,iz)){
                        units[ix][iz].typeId=nextType(objID);
                        if(units[ix][iz].unitKind!=10&&units[ix][iz].unitKind!=17) units[ix][iz].startAnimation(0+units[ix][iz].typeId,0,true);
                        units[ix][iz].updatePose(true); if((++cnt)>10) addFx=true; } } }
        }
        for(int iy=0;iy<10;iy++) for(int ix=0;ix<8;ix++){
            if(units[ix][iy]==null) units[ix][iy]=allocateSprite(6);
            if(units[ix][iy]!=null&&units[ix][iy].phase!=0&&!units[ix][iy].hasFlag(1)) {
                // Units start above the board and are staggered by column. With cellHeight 32,
                // column 3 starts at -(32<<3)-30 = -286. Units in phase 0 or with flag 1 keep
                // their position.
                units[ix][iy].phase=1; units[ix][iy].hOffset=-(cellHeight<<3)-ix*10; } }
        for(int iy=0;iy<10;iy++) for(int ix=0;ix<8;ix++){
            // Units in rows 10 to 19 with flag 2048 turn the matching cell in rows 0 to 9 into a
            // value 3 cell with a sprite.
            if(units[ix][iy+10]!=null&&units[ix][iy+10].hasFlag(2048)){ cellGrid[ix][iy]=3;
                if(cellSprites[ix][iy]==null) cellSprites[ix][iy]=new Sprite();
                cellSprites[ix][iy].setFrame(sprites[10]);
                cellSprites[ix][iy].x=boardLeft+ix*cellWidth+(cellWidth>>1); cellSprites[ix][iy].y=boardTop+iy*cellHeight+(cellHeight>>1); }
        }
        // Recounted because the step above may have added cells.
        usedCells=0; hasCells=false;
        for(int iy=0;iy<10;iy++) for(int ix=0;ix<8;ix++) if(cellGrid[ix][iy]>0){usedCells++;hasCells=true;}
        processFrame();
        if((hasCells&&sprites[21]==null)||sprites[32]==null) { loadString("/1");
            if(hasCells&&sprites[21]==null) sprites[21]=loadSprite(21,-1,true,true);
            // sprites[32] is loaded only when some type id is 5. Otherwise it stays null, and this
            // block runs again on the next call.
            if(sprites[32]==null) for(int i=0;i<typeIds.length;i++){ if(typeIds[i]==5){ sprites[32]=loadSprite(32,-1,true,true); break;} }
            if(sprites[35]==null) sprites[35]=loadSprite(35,-1,true,true);
            refreshAll(); }
    }

    static void tick() {
        // Nothing else runs on a frame where updateFrame3 reports true.
        if(updateFrame3()) return; int u=-1;
        if(!transitionActive&&!transitionEnding){
            setFlag(15, !muted); setFlag(22, !muted); u=findSlot(15);
            if(getMode()==19&&!muted) u=0; }
        // During tutorial step 8, any input other than the tutorial target is dropped.
        if(tutorialStep==8&&getMode()!=19){ if(tutorialTarget!=u) u=-1; else { tutorialStep=0; tutorialTarget=-1; refresh=true; redraw=true;
                setAttr(15,110,9,0); setAttr(15,110,8,0); setAttr(15,114,9,0); setAttr(15,114,8,0);
                setAttr(15,118,9,0); setAttr(15,118,8,0); } }
        updateUnitSlots();
        if(activeDialog==-1){ int i5=u; updateUnitSlots();
            switch(i5) {
                // The break inside the if leaves the switch, so the full message only shows when
                // the slot is full.
                case 97: if(canUseSlots) { int slot; int typ=slotTypeOf(slot=slotIds[0]);
                        if(!isSlotFull(typ)){ showSlotFull(typ); lastSlot=slot; playSfx(73); openSlotShop(typ); break; } showSlotFullMessage(); } break;
                case 98: if(canUseSlots) { int slot; int typ=slotTypeOf(slot=slotIds[1]);
                        if(!isSlotFull(typ)){ showSlotFull(typ); lastSlot=slot; playSfx(73); openSlotShop(typ); break; } showSlotFullMessage(); } break;
                case 99: if(canUseSlots) { int slot; int typ=slotTypeOf(slot=slotIds[2]);
                        if(!isSlotFull(typ)){ showSlotFull(typ); lastSlot=slot; playSfx(73); openSlotShop(typ); break; } showSlotFullMessage(); } break;
                case 100: if(!usedFlags[0]) { int slotID=slotIds[0];
                        if(inSlotMode&&activeOffer!=-1){ ownedCounts[slotID]--; lastUsedA=slotID; }
                        else { stock[slotID]--; usedFlags[0]=true; }
                        // labels[0] holds the 1-based level label set in initLevel, compared here
                        // as text.
                        if(inSlotMode&&labels[0].equals("7")) usedFlags[0]=true;
                        if(inSlotMode&&labels[0].equals("14")) usedFlags[0]=true;
                        if(lastCode==496) playSfx(40); else playSfx(64);
                        flashTab(15,89); }
                    break;
                case 101: if(!usedFlags[1]) { int slotID=slotIds[1];
                        if(inSlotMode&&activeOffer!=-1){ ownedCounts[slotID]--; lastUsedB=slotID; }
                        else { stock[slotID]=clampStock(stock[slotID]-1); usedFlags[1]=true; }
                        if(lastCode==503) playSfx(40); else playSfx(64); flashTab(15,93); }
                    break;
                case 102: if(!usedFlags[2]) { usedFlags[2]=true; int slotID=slotIds[2];
                        if(inSlotMode&&activeOffer!=-1){ ownedCounts[slotID]--; lastUsedC=slotID; }
                        else stock[slotID]--;
                        playSfx(64); flashTab(15,97); }
                    break;
                case 103: if(!muted) playSfx(70); showDialog(6,false,true,true,21,null,null); break;
                case 104: if(!muted) playSfx(70); showDialog(6,false,true,true,22,null,null); break;
                case 105: if(!muted) playSfx(70); showDialog(6,false,true,true,23,null,null); break;
                // Gives the item back to the same pool the use took it from: ownedCounts while an
                // offer is active in slot mode, stock otherwise.
                case 111: usedFlags[0]=false; { int slotID=slotIds[0];
                        if(inSlotMode&&activeOffer!=-1) ownedCounts[slotID]++; else stock[slotID]++; }
                        if(!muted) playSfx(65); break;
                case 112: usedFlags[1]=false; { int slotID=slotIds[1];
                        if(inSlotMode&&activeOffer!=-1) ownedCounts[slotID]++; else stock[slotID]++; }
                        if(!muted) playSfx(65); break;
                case 113: usedFlags[2]=false; { int slotID=slotIds[2];
                        if(inSlotMode&&activeOffer!=-1) ownedCounts[slotID]++; else stock[slotID]++; }
                        if(!muted) playSfx(65); break;
                default: break;
            } }
        if(transitionActive){ int txx=readLevelField(15,41,2), tyy=readLevelField(15,41,3),
                tx=readLevelField(15,42,2), ty=readLevelField(15,42,3),
                cx=calcPos(txx,tx,transitionProgress),cy=calcPos(tyy,ty,transitionProgress);
            cursorSprite.x=cx; cursorSprite.y=cy; spawnEntity(cx+adjustScore(-17,18),cy,13,299,0,10000,1,0);
            transitionProgress+=frameDelta*70;
            // Progress is clamped to 65535, then a 500 ending delay starts. Starting from 2000, it
            // takes 63535/70, or about 908 units of frameDelta.
            if(transitionProgress>65535){transitionProgress=65535;transitionActive=false;transitionEnding=true;transitionTimer=500; setAttr(15,33,10,readLevelField(15,36,1));} }
        if(transitionEnding) { if((transitionTimer-=frameDelta)<0) {  saveProgress();
            // levelDelay is set only when a next level exists.
            if(nextLevel>=0){ scheduleSwitch(1,true,true); levelDelay=1500; refresh=true; }
            else{ scheduleSwitch(1,true,true); saveProgress(); } transitionEnding=false; } }
        switch(u) {
            // Before leaving, one stock is restored for each slot still marked used.
            case 0: for(int i=0;i<usedFlags.length;i++) { if(usedFlags[i]&&ownedCounts[i]>0){int s=slotIds[i];stock[s]++;} }
                cursorPos=0; returnScreen=currentScreen; nextScreen=18; setScreen(4); setBusy(false); break;
            case 138: if(lives!=8){ setBusy(true); scrollPos=0; setScreen(22); } break;
            case 51: case 52: case 53: setBusy(true); break;
            case 33: readyB=true; readyC=true; if(checkKeyAction(3)){ tickTimer();
                    // lastTime is recorded only when a life is lost from the full count.
                    boolean ok; if(lives<1) ok=false; else { if(lives==maxLives)lastTime=System.currentTimeMillis(); lives--; ok=true; }
                    // The transition starts at 2000, not 0.
                    if(ok){playSfx(80);transitionActive=true;transitionProgress=2000; cursorSprite.setFrame(textures[13]); cursorSprite.setOffset(298,-1);
                        Sprite b=cursorSprite; int cx=readLevelField(15,41,2),cy=readLevelField(15,41,3); b.x=cx; b.y=cy;
                        setAttr(19,56,3,-offset);}
                    else { if(!muted)playSfx(67); showDialog(5,true,true,true,18,null,null); fromDialog=true; } }
                else{ playSfx(69); transitionEnding=true; transitionTimer=250; } break;
            default: break;
        } afterInput();
    }
}
