/*
 * Keeps a table of eleven commands and shows one pair of them on Screen.viewport as the left and
 * right soft-key commands. init must run first: it creates the commands and reads the
 * JAD_SK_PLACEMENT property to choose the priorities, default indices and key codes for each side.
 * setCommands then swaps the shown pair, and it skips the work when the requested pair is already
 * applied. leftCommand and rightCommand return null while a side shows its unlabeled default
 * command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class CommandBar {
    /**
     * -1 means setCommands has never run. removeCurrent puts these back to the default indices,
     * not to -1.
     */
    private static int leftIndex = -1, rightIndex = -1;
    /** Priority given to commands 2 to 4. */
    public static int leftSlot;
    /** Priority given to commands 5 to 8. */
    public static int rightSlot;
    /** Left key code */
    public static int leftKeyCode;
    /** Right key code */
    public static int rightKeyCode;
    /** Left command index */
    public static int defaultLeftIndex;
    /** Right command index */
    public static int defaultRightIndex;

    /**
     * These are set during class initialization, before init assigns the defaults, so both start
     * at 0. setCommands rewrites them on each applied change.
     */
    private static int appliedLeftIndex = defaultLeftIndex, appliedRightIndex = defaultRightIndex;

    /**
     * Slots 0, 1, 9 and 10 hold unlabeled commands; slots 2 to 8 get text from Strings.
     */
    private static Command[] commands = new Command[11];

    public static final void init() {

        commands[0] = new Command("", Command.SCREEN, 1);
        commands[1] = new Command("", Command.SCREEN, 2);
        String placementProperty = Screen.midlet.getAppProperty("JAD_SK_PLACEMENT");
        // A missing property is handled the same as "0".
        if (placementProperty == null) placementProperty = "0";

        // The value "0" (after trimming, in any case) keeps the left side on key -6, index 0 and
        // priority 1. Any other value mirrors all three settings.
        if (placementProperty.trim().toLowerCase().equals("0")) {
            leftSlot = 1;
            rightSlot = 2;
            defaultLeftIndex = 0;
            defaultRightIndex = 1;
            leftKeyCode = -6;
            rightKeyCode = -7;
        } else {
            leftSlot = 2;
            rightSlot = 1;
            defaultLeftIndex = 1;
            defaultRightIndex = 0;
            leftKeyCode = -7;
            rightKeyCode = -6;
        }
        commands[9] = new Command("", Command.SCREEN, 1);
        commands[10] = new Command("", Command.SCREEN, 2);

        // The labeled commands take leftSlot or rightSlot as their priority, so changing the
        // placement swaps priorities 1 and 2 between the two groups.
        commands[2] = new Command(Strings.getString(12), Command.SCREEN, leftSlot);
        commands[3] = new Command(Strings.getString(14), Command.SCREEN, leftSlot);
        commands[4] = new Command(Strings.getString(11), Command.SCREEN, leftSlot);
        commands[5] = new Command(Strings.getString(18), Command.SCREEN, rightSlot);
        commands[6] = new Command(Strings.getString(13), Command.SCREEN, rightSlot);
        commands[7] = new Command(Strings.getString(15), Command.SCREEN, rightSlot);
        commands[8] = new Command(Strings.getString(16), Command.SCREEN, rightSlot);

    }

    public static final Command leftCommand() {
        // A side that holds its default index reports no command, so callers only ever see labeled
        // commands here.
        if (leftIndex == defaultLeftIndex) return null;
        else return commands[leftIndex];
    }

    public static final Command rightCommand() {
        if (rightIndex == defaultRightIndex) return null;
        else return commands[rightIndex];
    }

    public static final Command getCommand(int index) {
        return commands[index];
    }

    /**
     * Needs valid current indices, so setCommands must have run before this. The default indices
     * are restored afterwards, but their commands are not added back.
     */
    public static final void removeCurrent() {
        Screen.viewport.removeCommand(commands[leftIndex]);
        Screen.viewport.removeCommand(commands[rightIndex]);
        leftIndex = defaultLeftIndex;
        rightIndex = defaultRightIndex;
    }

    public static final void setCommands(int left, int right) {
        // The first call always updates; later calls update when either side changed.
        if (leftIndex == -1 || appliedLeftIndex != left || appliedRightIndex != right) {
            // Remove the commands currently shown
            if (leftIndex != -1) removeCurrent();
            // -1 requests the unlabeled default command for that side.
            if (left == -1) left = defaultLeftIndex;
            if (right == -1) right = defaultRightIndex;

            // Add the new commands
            Screen.viewport.addCommand(commands[left]);
            Screen.viewport.addCommand(commands[right]);

            // Set the indices
            leftIndex = left;
            rightIndex = right;

            // These store the resolved indices that the change check at the top compares against.
            appliedLeftIndex = left;
            appliedRightIndex = right;
        }
    }

}
