/**
 * Starts the next challenge of the world gate (the gate's first level, which initLevel turns into
 * challenge unlockStage). It buys and downloads nothing.
 */
final class WorldLoader implements Runnable {

    WorldLoader() {
    }

    public void run() {
        try {
            // cursorIndex - 1 is the last unlocked level, and its group picks the world whose gate
            // is entered.
            Game.stageIndex = GameUtil.groupOf(Game.cursorIndex - 1);
            Game.stageOffset = 0;
            Game.transitionId = 31;
            Game.setNextState(4);
        } catch (Exception e) {
            Game.failed = true;
        }
        // Cleared on failure too, so whatever waits on loading is released.
        Game.loading = false;
    }
}
