/**
 * Shows the "not enough stars" message of a world gate; args = {stars owned, stars needed}.
 */
final class AlarmTask implements Runnable {

    private final String[] args;

    AlarmTask(String[] starCounts) {
        args = starCounts;
    }

    public void run() {
        Game.alarmShown = true;
        // Text 571 is formatted with %0 = the stars owned and %1 = the stars needed.
        Game.showDialog(0, true, true, true, -1, null, Game.formatText(Game.getText(571), args));
        Game.unlockPending = false;
    }
}
