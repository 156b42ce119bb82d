import java.util.Calendar;
import java.util.Date;

public final class GameUtil extends Game {

    /** itemCounts[i]가 0보다 크면 종류 프레임(39~45)과 개수 프레임을 그린다. */
    private static void drawItemPair(int i, int philoCountBias, int xClockInv, int xFomInv) {
        int nCountText = itemCounts[i];
        // The slot right after the selection takes its kind frame straight from 39 +
        // philoCountBias and skips the switch.
        if (i == selectedIndex + 1) {
            if (nCountText > 0) {
                drawFrame(14, 39 + philoCountBias, false, xClockInv, xFomInv);
                drawFrame(14, nCountText + 35, false, xClockInv, xFomInv);
            }
            return;
        }
        // Biases 0..6 give kind frames 39..45; any other bias falls back to 39. The count frame is
        // count + 35, so count 1 uses frame 36.
        switch (philoCountBias) {
            case 0:
                if (nCountText > 0) {
                    drawFrame(14, 39, false, xClockInv, xFomInv);
                    drawFrame(14, nCountText + 35, false, xClockInv, xFomInv);
                }
                break;
            case 1:
                if (nCountText > 0) {
                    drawFrame(14, 40, false, xClockInv, xFomInv);
                    drawFrame(14, nCountText + 35, false, xClockInv, xFomInv);
                }
                break;
            case 2:
                if (nCountText > 0) {
                    drawFrame(14, 41, false, xClockInv, xFomInv);
                    drawFrame(14, nCountText + 35, false, xClockInv, xFomInv);
                }
                break;
            case 3:
                if (nCountText > 0) {
                    drawFrame(14, 42, false, xClockInv, xFomInv);
                    drawFrame(14, nCountText + 35, false, xClockInv, xFomInv);
                }
                break;
            case 4:
                if (nCountText > 0) {
                    drawFrame(14, 43, false, xClockInv, xFomInv);
                    drawFrame(14, nCountText + 35, false, xClockInv, xFomInv);
                }
                break;
            case 5:
                if (nCountText > 0) {
                    drawFrame(14, 44, false, xClockInv, xFomInv);
                    drawFrame(14, nCountText + 35, false, xClockInv, xFomInv);
                }
                break;
            case 6:
                if (nCountText > 0) {
                    drawFrame(14, 45, false, xClockInv, xFomInv);
                    drawFrame(14, nCountText + 35, false, xClockInv, xFomInv);
                }
                break;
            default:
                if (nCountText > 0) {
                    drawFrame(14, 39, false, xClockInv, xFomInv);
                    drawFrame(14, nCountText + 35, false, xClockInv, xFomInv);
                }
                break;
        }
    }

    /* =============================================================
     * === 그룹/슬롯 계산
     * === 각 그룹(0..6)은 slotTable에 두 구간의 개수를 쌍으로 가진다:
     * ===  - [g << 1]      : 첫 구간 개수
     * ===  - [(g << 1) + 1]: 둘째 구간 개수
     * ===========================================================*/

    static void loadSlotTable() {
        // Allocated once and reused, so a reload overwrites the same array in place.
        if (slotTable == null) {
            slotTable = new int[7 << 1]; // 그룹마다 [첫 구간 개수, 둘째 구간 개수]
        }
        for (int g = 0; g < 7; g++) {
            short torsoCount = getData(53 + g, 0, 15);                     // 첫 구간 개수
            int shutterCount = 0;                                          // 둘째 구간 개수
            // The second count is how many of columns 16, 20 and 24 in row 0 are positive, so it
            // is always 0..3.
            if (getData(53 + g, 0, 16) > 0) shutterCount += 1;
            if (getData(53 + g, 0, 20) > 0) shutterCount += 1;
            if (getData(53 + g, 0, 24) > 0) shutterCount += 1;
            slotTable[g << 1] = torsoCount;
            slotTable[(g << 1) + 1] = shutterCount;
        }
    }

    /** 전체 index가 속한 그룹 인덱스 반환. 못찾으면 -1 */
    static int groupOf(int worldIdx) {
        int base = 0;
        for (int g = 0; g < 7; g++) {
            int torso = slotTable[g << 1];
            int shutters = slotTable[(g << 1) + 1];
            int span = torso + shutters;
            // Groups sit back to back, each spanning its first plus second count. With spans 7
            // then 3, worldIdx 8 is group 1, offset 1. Negative or too large indices fall through
            // to -1.
            if (base <= worldIdx && worldIdx < base + span) return g;
            base += span;
        }
        return -1;
    }

    /** 그룹 내부 오프셋(두 구간을 모두 포함한 오프셋). 못찾으면 worldIdx 반환 */
    static int offsetInGroup(int worldIdx) {
        int base = 0;
        for (int g = 0; g < 7; g++) {
            int torso = slotTable[g << 1];
            int shutters = slotTable[(g << 1) + 1];
            int span = torso + shutters;
            if (base <= worldIdx && worldIdx < base + span) {
                return worldIdx - base;
            }
            base += span;
        }
        // Not-found returns worldIdx unchanged, unlike groupOf which returns -1.
        return worldIdx;
    }

    /** 그룹의 시작 전체 인덱스 */
    static int firstIndexOf(int g) {
        // Equals the sum of the spans of all groups before g; g = 0 gives 0.
        return sumFirstCounts(g) + sumSecondCounts(g);
    }

    /** 이전 그룹들의 첫 구간 개수 합 */
    static int sumFirstCounts(int g) {
        int sum = 0;
        for (int i = 0; i < g; i++) sum += slotTable[i << 1];
        return sum;
    }

    /** 이전 그룹들의 둘째 구간 개수 합 */
    private static int sumSecondCounts(int g) {
        int sum = 0;
        for (int i = 0; i < g; i++) sum += slotTable[(i << 1) + 1];
        return sum;
    }

    /** 앞선 그룹들의 둘째 구간 개수 + 그룹 안에서 앞쪽의 exceedsFirstCount 칸 수 */
    static int rankOf(int worldIdx) {
        // A worldIdx outside every group gives g = -1; sumSecondCounts(-1) sums nothing and the
        // offset is worldIdx itself.
        int g = groupOf(worldIdx);
        int base = sumSecondCounts(g);
        int off = offsetInGroup(worldIdx);
        int rank = base;
        for (int i = off - 1; i >= 0; i--) {
            if (exceedsFirstCount(i)) rank++;
        }
        return rank;
    }

    /** 조건을 만족하는 동안 커서를 앞으로 옮기고(최대 137), 바뀌면 prevCursorIndex 갱신 */
    static void advanceCursor() {
        int prev = cursorIndex;
        // Tests the slot before the cursor, so the cursor stops just after the first slot that
        // fails the check.
        while (exceedsFirstCount(cursorIndex - 1)) {
            cursorIndex++;
            // 137 is the highest cursor value kept.
            if (cursorIndex >= 138) {
                cursorIndex = 137;
                break;
            }
        }
        // Also clamps a cursor that was already 138 or more when the loop never ran.
        if (cursorIndex >= 138) {
            cursorIndex = 137;
        }
        // prevCursorIndex changes only when the cursor moved, and then points at the slot just
        // before it.
        if (cursorIndex != prev) {
            prevCursorIndex = cursorIndex - 1;
        }
    }

    /** 그룹 내 오프셋이 첫 그룹의 첫 구간 개수를 넘는가 */
    static boolean exceedsFirstCount(int worldIdx) {
        int off = offsetInGroup(worldIdx);
        // off + 1 > slotTable[0] means off >= group 0's first count; with slotTable[0] = 5,
        // offsets 5 and up give true, whatever group worldIdx is in.
        return (off + 1) > slotTable[0];
    }

    /** 커서 위치 기준의 다음 그룹 번호(최대 7) */
    static int nextGroup() {
        int g = groupOf(cursorIndex);
        int off = offsetInGroup(cursorIndex);
        if (off == slotTable[g + 2]) {
            return (g + 2 <= 7) ? g + 2 : 7;
        } else {
            return (g + 1 <= 7) ? g + 1 : 7;
        }
    }

    /** 현재 점수가 도달한 단계에 해당하는 둘째 구간 칸의 전체 인덱스. 없으면 -1 */
    static int findPositionForScore() {
        int level = -1;

        // level is the i where thresholds[i] <= score < thresholds[i+1], or the last i when score
        // reaches the last threshold. With ascending thresholds {100,300,600}, score 350 gives 1,
        // 700 gives 2, 50 leaves -1.
        for (int i = 0; i < scoreThresholds.length; i++) {
            if (score < scoreThresholds[i]) continue;
            if (i < scoreThresholds.length - 1 && score < scoreThresholds[i + 1]) {
                level = i;
                break;
            }
            if (i == scoreThresholds.length - 1) {
                level = i;
                break;
            }
        }
        if (level != -1) {
            int topIndex = -1;
            int rankCounter = 0;
            // Walks the groups in order; topIndex starts at -1 and gains each group's first count,
            // then steps once per second-region slot, so it lands on world indices. With slotTable
            // {3,2,4,1}, levels 0 and 1 give 3 and 4, level 2 gives 9, matching absoluteSlotIndex.
            for (int i = 0; i < (slotTable.length >> 1); i++) {
                // Once rankCounter passes level, the remaining groups add nothing; a level beyond
                // the total second-region slots returns -1.
                if (rankCounter <= level) {
                    topIndex += slotTable[i << 1];
                    for (int k = 0; k < slotTable[(i << 1) + 1]; k++) {
                        rankCounter++;
                        topIndex++;
                        if (rankCounter - 1 == level) return topIndex;
                    }
                }
            }
        }
        return -1;
    }

    /** 그룹 데이터에서 명령 406 중 itemId와 맞는 항목의 전체 인덱스. 없으면 -1 */
    private static int findItemIndex(int group, int itemId) {
        // localIdx counts only the command-406 rows that did not match, so the result is the group
        // start plus the matching row's rank among 406 rows. Column 0 holds the command, column 1
        // the item id.
        int localIdx = 0;
        for (int i = 0; i < dataTables[53 + group].length; i++) {
            if (getData(53 + group, i, 0) == 406) {
                if (getData(53 + group, i, 1) == itemId) {
                    return firstIndexOf(group) + localIdx;
                } else {
                    localIdx++;
                }
            }
        }
        return -1;
    }

    /** 첫 구간들만 센 번호 i를 전체 인덱스로 변환. 없으면 -1 */
    static int toCompactIndex(int i) {
        // i counts first-region slots from 1 (count < i <= end) and off starts at -1, so i = 1
        // maps to world 0. With slotTable {3,2,4,...}, i 1..3 give 0..2 and i 4 gives 5, the start
        // of group 1. i <= 0 returns -1.
        int off = -1;
        int count = 0;
        // Only groups 0..5 are scanned, so slots of group 6 return -1.
        for (int g = 0; g < 6; g++) {
            int torso = slotTable[(g << 1) + 0];
            int shutter = slotTable[(g << 1) + 1];
            int start = count;
            int end = count + torso;
            if (count < i && i <= end) {
                return off + (i - start);
            }
            count += torso;
            off += torso + shutter;
        }
        return -1;
    }

    /** index가 어떤 그룹의 "시작"인지 확인 */
    static boolean isGroupStart(int i) {
        int base = 0;
        for (int g = 0; g <= 6; g++) {
            if (i - base == 0) return true;
            base += slotTable[(g << 1) + 0] + slotTable[(g << 1) + 1];
        }
        return false;
    }

    /** 플레이어 상태 → selectMode 매핑 */
    static void updateState() {
        // The first matching branch wins; if none matches, selectMode keeps its old value.
        if (isPlayerWaiting(0)) {
            selectMode = 0;
        } else if (isPlayerActive(1) && isPlayerReady(0)
                || isPlayerActive(0) && isPlayerReady(1)
                || isPlayerActive(0) && isPlayerActive(1)) {
            selectMode = 6;
        } else if (isPlayerActive(0) && isPlayerWaiting(1)) {
            selectMode = 4;
        } else if (isPlayerBusy(0) || isPlayerBusy(1)) {
            selectMode = 3;
        } else if (isPlayerReady(0) && !selectLocked) {
            selectMode = 2;
        } else if (getReadyCount() == 1) {
            selectMode = 1;
        }
    }

    /** 선택 입력을 받을 수 있는 상태인지 */
    static boolean isIdle() {
        return sessionState != -1
                && sessionState != 1
                && startTime != 0L
                && slideX == 0
                && slideY == 0
                && resumeReady;
    }

    /** hudFlags 비트 2가 켜져 있으면 레이어 7을 그린 뒤 화면 갱신 */
    static void drawHud() {
        if ((hudFlags & 0x02) != 0) drawLayer(7, 10);
        for (int i = 0; i < 5; i++) {
            if ((hudFlags & 0x02) != 0) drawLayer(7, 37 + i);
        }
        // rowTotal must be nonzero while bit 2 is set, or the modulo throws ArithmeticException.
        if ((hudFlags & 0x02) != 0) drawLayer(7, 42 + Screen.pageIndex % Screen.rowTotal);
        // The screen is redrawn whether or not the flag is set.
        Screen.drawScreen();
    }

    /** 터치 위치로 칸 선택/진입 처리 */
    static void handleSelection() {
        if (screenState == 7
                || screenState == 5) {
            // 선택 좌표 초기화
            int hitA = -1;
            int hitB = -1;
            int touchA = -1;
            int touchB = -1;
            // 상태에 따라 터치 좌표를 채움
            if (selectMode == 2 || selectMode == 1) {
                touchA = getTouchX();
                touchB = getTouchY();
            } else if (selectMode == 3 && !inputBlocked) {
                hitA = getTouchX();
                hitB = getTouchY();
            }
            int boundaryGroup = nextGroup();
            int g = currentGroup;
            int splitIndex = slotTable[g << 1]; // 첫 구간 길이

            // 첫 구간(페이지당 6칸)
            for (int i = 0 + pageMode * 6; i < 6 + pageMode * 6 && firstIndexOf(g) + i < cursorIndex; i++) {
                if (hitTestCell(i, touchA, touchB)) {
                    hoverIndex = absoluteIndex(g, i);
                    continue;
                }
                if (hitTestCell(i, hitA, hitB)) {
                    if (unlockGateEnabled && g == boundaryGroup - 1 && i == 0) {
                        int abs = absoluteIndex(g, i);
                        // A first tap only selects; a second tap on the selected cell acts on it.
                        if (selectedIndex == abs) {
                            setSelectionChanged(true);
                            unlockRequested = true;
                            selectedGroup = groupOf(selectedIndex);
                            selectedOffset = offsetInGroup(selectedIndex);
                            if (checkKeyAction(5)) {
                                checkWorldUnlock();
                                return;
                            }
                            int g2 = selectedGroup;
                            // Unlocks when score reaches the value in column 39 of row 0 of the
                            // group's table.
                            boolean bP = getData(53 + g2, 0, 39) <= score;
                            if (bP) {
                                resetNewWorld();
                                return;
                            }
                            boolean alarmDisplayed = unlockPending || isAlarmShown();
                            if (!alarmDisplayed || unlockRequested) {
                                // unlockPending is set before the thread starts.
                                unlockPending = true;
                                unlockRequested = false;
                                short price = getData(53 + g2, 0, 39);
                                new Thread(new AlarmTask(new String[]{score + "", price + ""})).start();
                            }
                            return;
                        } else {
                            selectedIndex = firstIndexOf(g) + i;
                            setSelectionChanged(true);
                            selectionTimer = 0;
                        }
                    } else {
                        int abs = absoluteIndex(g, i);
                        // selectedGroup and selectedOffset are set before prepareStage and
                        // changeState run.
                        if (selectedIndex == abs) {
                            setSelectionChanged(true);
                            selectedGroup = g;
                            selectedOffset = i;
                            transitionId = 31;
                            transitionStart = currentTime;
                            transitionStep = 0;
                            prepareStage();
                            changeState(4);
                            return;
                        } else {
                            selectedIndex = firstIndexOf(g) + i;
                            setSelectionChanged(true);
                            selectionTimer = 0;
                        }
                    }
                }
            }

            // 둘째 구간은 pageMode == 1 일 때만 검사
            int shutters = slotTable[(g << 1) + 1];
            if (pageMode == 1) {
                for (int j = 0; j < shutters; j++) {
                    if (hitTestTop(g, j, touchA, touchB)) {
                        hoverIndex = firstIndexOf(g) + splitIndex + j;
                        continue;
                    }
                    if (hitTestTop(g, j, hitA, hitB)) {
                        int abs = absoluteSlotIndex(g, j);
                        if (selectedIndex == abs) {
                            setSelectionChanged(true);
                            selectedGroup = g;
                            selectedOffset = splitIndex + j;
                            transitionId = 31;
                            transitionStart = currentTime;
                            transitionStep = 0;
                            // This path changes state without calling prepareStage.
                            changeState(4);
                            return;
                        } else {
                            selectedIndex = firstIndexOf(g) + splitIndex + j;
                            setSelectionChanged(true);
                            selectionTimer = 0;
                        }
                    }
                }
            }
        }
    }

    /** 그룹/오프셋을 전체 인덱스로 환산 */
    private static int absoluteIndex(int g, int i) {
        int acc = 0;
        // Same value as firstIndexOf(g) + i.
        for (int x = 0; x < g; x++) acc += slotTable[x << 1] + slotTable[(x << 1) + 1];
        acc += i;
        return acc;
    }

    /** 그룹/둘째 구간 오프셋 → 전체 인덱스 (첫 구간 뒤에 붙임) */
    private static int absoluteSlotIndex(int g, int offset) {
        int acc = 0;
        for (int x = 0; x < g; x++) acc += slotTable[x << 1] + slotTable[(x << 1) + 1];
        // 둘째 구간 시작 오프셋
        int torso = slotTable[g << 1];
        acc += torso + offset;
        return acc;
    }

    /** 둘째 구간 칸의 터치 판정 (그룹/오프셋 기반) */
    private static boolean hitTestTop(int g, int offset, int x, int y) {
        // Movement over 5 on either axis counts as a drag, not a tap.
        if (Math.abs(dragDeltaX) > 5 || Math.abs(dragDeltaY) > 5) return false;

        // 보드 프레임 선택
        int pid = 92;
        if (pageMode == 2) pid = 94;
        else if (pageMode == 1) pid = 93;

        Frame frame = getFrame(getData(14, pid, 6));
        short frmd = getData(14, pid, 7);
        short offx = getData(14, pid, 2);
        short offy = getData(14, pid, 3);
        short pidoffx = getData(14, 54, 2);
        short pidoffy = getData(14, 54, 3);
        short clipw = getData(14, 54, 6);
        short cliph = getData(14, 54, 7);

        int[] poslist = frame.getPositions(frmd, null, 0, -1);

        // 해당 칸이 열리는 점수 기준
        int threshold = scoreThresholds[sumSecondCounts(g) + offset];

        // Positions are read from the end of the list: with 4 pairs, offset 0 uses pair 3 and
        // offset 3 uses pair 0.
        int xPos = (poslist.length >> 1) - offset - 1;

        if (poslist != null && score >= threshold) {
            int xClockInv = pidoffx + (offx + poslist[xPos << 1]);
            int xFomInv = pidoffy + (offy + poslist[(xPos << 1) + 1]);

            // uiScale is a percentage; with 150, an x of 40 becomes 60. Integer division
            // truncates.
            xClockInv = xClockInv * uiScale / 100;
            xFomInv = xFomInv * uiScale / 100;
            int scaledW = clipw * uiScale / 100;
            int scaledH = cliph * uiScale / 100;

            // Bounds are inclusive, so a width of w accepts w + 1 pixels.
            if (x >= xClockInv && x <= xClockInv + scaledW && y >= xFomInv && y <= xFomInv + scaledH) {
                return true;
            }
        }
        return false;
    }

    /** 페이지 내 첫 구간 칸(localI % 6)의 터치 판정 */
    private static boolean hitTestCell(int localI, int x, int y) {
        if (Math.abs(dragDeltaX) > 5 || Math.abs(dragDeltaY) > 5) return false;
        if (slideX != 0 || slideY != 0 || inputBlocked) return false;
        if (x < 0 || y < 0) return false;

        // 보드 프레임 선택(pageMode로 결정)
        int pid = 0x5C;
        if (pageMode == 2) pid = 0x5E;
        else if (pageMode == 1) pid = 0x5D;

        Frame frame = getFrame(getData(14, pid, 6));
        short frmd = getData(14, pid, 7);        // 사용 프레임
        short offx = getData(14, pid, 2);        // 그리기 오프셋 x
        short offy = getData(14, pid, 3);        // 그리기 오프셋 y
        short pidoffx = getData(14, 54, 2);      // 기본 x
        short pidoffy = getData(14, 54, 3);      // 기본 y
        short clipw = getData(14, 54, 6);        // 칸 폭
        short cliph = getData(14, 54, 7);        // 칸 높이

        int[] poslist = frame.getPositions(frmd, null, 0, -1);
        if (poslist == null) return false;
        int xPos = poslist.length >> 1;
        // localI % 6 makes the index page-relative; cells past the frame's position count never
        // hit.
        if (xPos <= (localI % 6)) return false;

        int xClockInv = pidoffx + (offx + poslist[(localI % 6) << 1]);
        int xFomInv = pidoffy + (offy + poslist[((localI % 6) << 1) + 1]);

        xClockInv = xClockInv * uiScale / 100;
        xFomInv = xFomInv * uiScale / 100;
        int scaledW = clipw * uiScale / 100;
        int scaledH = cliph * uiScale / 100;

        return (x >= xClockInv && x <= xClockInv + scaledW && y >= xFomInv && y <= xFomInv + scaledH);
    }

    static String formatClock(long lastTime) {
        Date now = new Date();
        now.setTime(lastTime);

        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // The hour is read but not used; only minutes and seconds are shown, such as "05:07", or
        // "05 : 07 " when languageId is 2.
        cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        String strTime = "";
        if (Game.languageId == 2) {
            strTime = (minute > 9 ? "" : "0") + minute + " : " + (second > 9 ? "" : "0") + second + " ";
        } else {
            strTime = (minute > 9 ? "" : "0") + minute + ":" + (second > 9 ? "" : "0") + second;
        }
        return strTime;
    }

    static String formatDuration(long nTime) {
        // 3,725,000 ms gives 01:02:05. Hours are not capped, so 100 hours prints as 100.
        int second = (int)(nTime / 1000) % 60;
        int minute = (int)((nTime / (1000 * 60)) % 60);
        int hour = (int)(nTime / (1000 * 60 * 60));

        String clockText = "";
        if (Game.languageId == 2) {
            clockText = (hour > 9 ? "" : "0") + hour + " : " + (minute > 9 ? "" : "0") + minute + " : " + (second > 9 ? "" : "0") + second + " ";
        } else {
            clockText = (hour > 9 ? "" : "0") + hour + ":" + (minute > 9 ? "" : "0") + minute + ":" + (second > 9 ? "" : "0") + second;
        }
        return clockText;
    }

    /* =========================
     * === 스크립트 진행 제어
     * ========================= */

    /** 스크립트 상태를 초기화하고 scriptId번 스크립트의 시작 줄을 찾는다 */
    private static void resetState() {
        jumpPending = -1;
        jumpDelay = 0;
        jumpLine = -1;
        returnLine = -1;
        lastChoice = -1;
        waitMode = 0;
        dialogOpen = false;
        dialogClosing = false;
        speakerId = -1;
        scriptMode = 0;
        messageIndex = 0;
        messageLength = 0;
        messageScroll = 0;
        messageTimer = 0;
        portraitId = 0;
        scriptStart = 0;
        scriptLine = 0;
        targetId = -1;
        currentCommand = -1;
        commandArg = -1;
        commandArgExtra = -1;
        skipRequested = false;
        endRequested = false;

        // A negative scriptId stops after clearing: scriptLine stays 0 and scriptAdvance is not
        // set.
        if (scriptId < 0) return;

        int checkWho = -1;
        // scriptStart becomes the row of the scriptId-th command 410 in table 37, counted from 0;
        // with no such row it stays 0.
        for (int i = 0; i < dataTables[37].length; i++) {
            if (getCommand(37, i) == 410) {
                checkWho++;
                if (scriptId == checkWho) {
                    scriptStart = i;
                }
            }
        }
        scriptLine = scriptStart;
        scriptAdvance = true;
        scriptRedraw = true;
        for (int i = 0; i < markerX.length; i++) {
            markerX[i] = -1;
            markerY[i] = -1;
        }
        // Fast-forward keeps its current speed.
        if (!fastForward) {
            scriptSpeed = 1;
        }
    }

    /** 한 프레임 동안 스크립트 대기/명령/보상을 처리. 입력을 소비했으면 true */
    private static boolean updateFrame3() {
        // scriptLine is incremented before runScript below, so the run resumes at jumpLine + 1.
        if (jumpPending >= 0 && jumpDelay <= 0) {
            jumpPending = -1;
            returnLine = scriptLine - 1;
            scriptLine = jumpLine;
            scriptAdvance = true;
        }
        if (!scriptPaused && waitMode == 4) {
            waitTimer -= frameDelta;
            if (waitTimer <= 0) {
                waitTimer = 0;
                scriptAdvance = true;
            }
        }
        if (scriptMode == 6) {
            stageCleared = true;
        }
        // While waiting, markers, focus and object states are cleared every frame; the wait ends
        // only when everything has settled and no actions are pending.
        if (!scriptPaused && waitMode == 5) {
            if (waitMode == 5) {
                for (int i = 0; i < markerX.length; i++) {
                    markerX[i] = -1;
                    markerY[i] = -1;
                }
                focusX = -1;
                focusY = -1;
                focusWidth = -1;
                focusHeight = -1;
                resetObjectStates();
            }
            if (allSettled()
                    && pendingActions == 0) {
                scriptAdvance = true;
            } else {
                scriptAdvance = false;
            }
        }
        if (currentCommand == 433) {
            commandTimer -= frameDelta;
            // Strictly below zero, so a timer landing exactly on 0 waits one more frame.
            if (commandTimer < 0) {
                commandTimer = 0;
                // commandArg 0 and 1 place object types 2 and 5, 2 builds at the tile, 10 requests
                // the end.
                switch (commandArg) {
                    case 0: {
                        getSlotIndex(commandArg);
                        placeObject(tileX, tileY + 10, 2);
                        spawnEffect(boardLeft + tileX * tileWidth + (tileWidth >> 1),
                                boardTop + tileY * tileHeight + (tileWidth >> 1),
                                14, 10,
                                0, 999999, 0, 0);
                        break;
                    }
                    case 1: {
                        getSlotIndex(commandArg);
                        placeObject(tileX, tileY + 10, 5);
                        spawnEffect(boardLeft + tileX * tileWidth + (tileWidth >> 1),
                                boardTop + tileY * tileHeight + (tileWidth >> 1),
                                14, 10,
                                0, 999999, 0, 0);
                        break;
                    }
                    case 2: {
                        tryBuildAt(tileX, tileY + 10);
                        spawnEffect(boardLeft + tileX * tileWidth + (tileWidth >> 1),
                                boardTop + tileY * tileHeight + (tileWidth >> 1),
                                14, 10,
                                0, 999999, 0, 0);
                        break;

                    }
                    case 10: {
                        endRequested = true;
                        break;
                    }
                    default:
                        break;
                }
                scriptAdvance = true;
            }
        }
        // waitMode 9 holds while remainingCount is 1 or less.
        if (waitMode == 9
                && remainingCount <= 1) {
            scriptAdvance = false;
        } else if (waitMode == 9) {
            scriptAdvance = true;
        }
        if (scriptAdvance) {
            waitMode = 0;
            if (scriptId >= 0) {
                scriptLine++;
                scriptEnded = runScript();
                if (scriptEnded) {
                    // Each reward slot rises by 1 in hard mode and 3 otherwise before clamping;
                    // level 4 becomes 5 or 7. Only the first slot goes through isValidSlot, the
                    // others are checked only against -1.
                    if (isValidSlot(rewardSlotFirst)) {
                        int site = slotLevels[rewardSlotFirst];
                        if (isHardMode()) {
                            site++;
                        } else {
                            site += 3;
                        }
                        slotLevels[rewardSlotFirst] = clampLevel(site);
                    }
                    if (rewardSlotSecond != -1) {
                        int site = slotLevels[rewardSlotSecond];
                        if (isHardMode()) {
                            site++;
                        } else {
                            site += 3;
                        }
                        slotLevels[rewardSlotSecond] = clampLevel(site);
                    }
                    if (rewardSlotThird != -1) {
                        int site = slotLevels[rewardSlotThird];
                        if (isHardMode()) {
                            site++;
                        } else {
                            site += 3;
                        }
                        slotLevels[rewardSlotThird] = clampLevel(site);
                    }
                    if (rewardSlotFourth != -1) {
                        int site = slotLevels[rewardSlotFourth];
                        if (isHardMode()) {
                            site++;
                        } else {
                            site += 3;
                        }
                        slotLevels[rewardSlotFourth] = clampLevel(site);
                    }
                    // Cleared after applying, so each reward is granted once.
                    scriptId = -1;
                    rewardSlotFirst = -1;
                    rewardSlotSecond = -1;
                    rewardSlotThird = -1;
                    rewardSlotFourth = -1;
                    scriptMode = 0;
                    waitMode = 0;
                }
            }
        } else if (!scriptAdvance
                && isTouchInRect(0, 0, getScreenWidth(), getScreenHeight())) {
            // A tap anywhere only dismisses waitMode 1, playing sound 73.
            if (waitMode == 1) {
                playSound(73, false);
                waitMode = 0;
                scriptAdvance = true;
                messageIndex = -1;
                return true;
            }
        }
        // Command 413 consumes input every frame while a target is set; the move ends when
        // moveUnit returns true.
        if (currentCommand == 413 && moveToX != -1) {
            if (!scriptAdvance
                    && moveUnit(moveFromX, moveFromY, moveToX, moveToY)) {
                moveFromX = -1;
                moveFromY = -1;
                moveToX = -1;
                moveToY = -1;
                scriptAdvance = true;
            }
            return true;
        }
        // Waits 1, 4 and 5 consume input until they end.
        if (!scriptAdvance
                && (waitMode == 1
                || waitMode == 4
                || waitMode == 5)) {
            return true;
        }
        return false;
    }
}
