/*
 * Scripts a pet's dialogue for challenges, outings and deliveries, and reads single date fields
 * from a Calendar. Each handler picks a message from the branch it takes, stores it in message,
 * and shows it through setWrappedText with the speaking pet's avatar and text. An accepted outing
 * moves the invited pet out of pets into player.child and to the end of queue; endBattle undoes
 * this, and it reads player.child, which only a successful respondInvite sets here. Every handler
 * catches and prints any exception, so a failure partway leaves the earlier steps applied.
 */
package Pet2007;
import java.util.Calendar;
import java.util.Vector;

public final class GameState {
    public boolean visible = false;
    /**
     * Selects which half of handleChallenge runs; the shown code only ever clears it.
     */
    private boolean challenging = false;
    /**
     * Read only when no challenge is active, to choose between the two closing messages.
     */
    private boolean aiWon = false;
    public boolean shown;
    public boolean enabled;
    public boolean ready;
    public boolean locked;
    public boolean busy;
    boolean dirty;
    protected PetCanvas canvas;
    /**
     * Copied into savedStage when a battle starts and into partner[1] on an accepted outing;
     * closing challenge messages appear only while it is 17 or below.
     */
    public byte stage = 0;
    private byte battleStep;
    protected byte[] data;
    protected Pet player;
    private byte savedStage;
    // four unit step offsets
    static byte[][] directions = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    protected Vector queue;
    public Vector pets;

    public String message;

    /**
     * Without an active challenge it closes one: it picks a message by aiWon and clears opponent.
     * With one, it refuses when no pending mail is alive, and otherwise accepts and starts a
     * battle.
     */
    private void handleChallenge(Pet pet) {
        try {
            if (this.challenging) {
                if (!anyAlive(this.player.pendingMails)) {
                    this.challenging = false;
                    this.message = "\u4f60\u7684\u5b9d\u8d1d\u8fd8\u6ca1\u51c6\u5907\u597d\u6218\u6597\u5427\uff01";

                    // The last argument takes bits 4 to 9 of packed: for packed 0x35, 0x35 >> 4 is
                    // 3 and 3 & 0x3f is 3, so it passes true; packed 0x2F yields 2 and passes
                    // false.
                    this.setWrappedText(this.message, pet.getAvatar(), pet.getText(0),
                            -1, (pet.packed >> 4 & 0x3f) > 2);
                } else {
                    this.message = "\u60f3\u6765\u4e00\u76d8\uff1f\u6ca1\u95ee\u9898\uff0c\u63a5\u53d7\u4f60\u7684\u6311\u6218\uff01";

                    this.setWrappedText(this.message, pet.getAvatar(), pet.getText(0),
                            -1, (pet.packed >> 4 & 0x3f) > 2);

                    this.opponent = pet;
                    this.opponent.refreshTimestampB();
                    // Stage is recorded before accessState and startBattle run, so the saved value
                    // is the one from before the battle starts.
                    this.savedStage = this.stage;
                    this.battleStep = 0;

                    this.accessState(0, 8,
                            true);

                    this.startBattle(17,
                            this.player.stats[0],
                            this.player.stats[1],
                            this.player.stats[9],
                            true, false);
                }
            } else {
                if (this.aiWon) {
                    this.message = "\u5389\u5bb3\uff0c\u4e0d\u8fc7\u4e0b\u4e00\u6b21\u6211\u4e0d\u4f1a\u8f93\u7684\u3002";

                } else {
                    this.message = "\u6253\u5f97\u4e0d\u9519\uff0c\u5e0c\u671b\u4f60\u80fd\u66f4\u5f3a\u3002";

                }

                // Opponent is cleared whichever closing message was chosen.
                this.opponent = null;

                // Above stage 17 the message is still stored in message but is not displayed.
                if (this.stage <= 17) {
                    this.setWrappedText(this.message, pet.getAvatar(), pet.getText(0),
                            -1, (pet.packed >> 4 & 0x3f) > 2);
                }

            }
        } catch (final Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Stores the pet as opponent before accessState runs, so the state access happens with the new
     * opponent already set.
     */
    private void setOpponent(final Pet pet) {
        try {
            this.opponent = pet;
            this.accessState(0, 14, true);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void respondInvite(final Pet pet) {
        try {
            this.message = "\u554a\u554a\uff1f\u9080\u8bf7\u6211\u53bb\u73a9\uff1f\u53bb\u54ea\u91cc\u5462\uff1f";

            this.setWrappedText(this.message, pet.getAvatar(), pet.getText(0),
                    -1, (pet.packed >> 4 & 0x3f) > 2);

            // One line of strings[11] per choice; the chosen index picks both the name put in
            // place of %0 and the code stored in partner[0].
            final String[] locs = PetCanvas.splitLines(this.canvas.strings[11]);

            final byte index = (byte) this.canvas.select(locs, 0, 0, -1,
                    false, false);

            this.message = "%0\u5417\uff1f\u8ba9\u6211\u60f3\u60f3\u2026\u2026";

            this.setWrappedText(PetCanvas.formatString(this.message,
                    new String[] { locs[index] }), pet.getAvatar(),
                    pet.getText(0), -1, (pet.packed >> 4 & 0x3f) > 2);

            // The invitation is accepted only when nextRandom(2) returns 0.
            final boolean success = this.nextRandom(2) == 0;

            if (success) {
                // The code is 11 plus the chosen index, so index 0 stores 11 and index 2 stores
                // 13.
                this.player.partner[0] = (byte) (11 + index);
                this.player.partner[1] = this.stage;
                this.player.partner[2] = 2;

                this.message = "\u597d\u7684\uff0c\u6211\u60f3\u90a3\u91cc\u4e00\u5b9a\u5f88\u6709\u8da3\u3002";

                pet.hasOffspring = true;
                this.player.child = pet;
                // Removing before adding leaves the pet once in queue, at its end, even if it was
                // already queued.
                this.pets.removeElement(this.player.child);
                this.queue.removeElement(this.player.child);
                this.queue.addElement(this.player.child);
            } else {
                // On refusal partner[2] keeps whatever value it already had.
                this.player.partner[0] = -1;
                this.player.partner[1] = -1;

                this.message = "\u4e0d\u597d\u610f\u601d\uff0c\u6211\u73b0\u5728\u4e0d\u60f3\u53bb\u90a3\u91cc\u3002";

            }

            this.setWrappedText(this.message, pet.getAvatar(), pet.getText(0),
                    -1, (pet.packed >> 4 & 0x3f) > 2);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first line is spoken by player and the second by random. The happiness change and the
     * list moves apply to this.player.child, not to the player argument.
     */
    public final void endBattle(final Pet player, final Pet random,
            final boolean win) {
        try {
            if (win) {
                this.message = "\u8c22\u8c22\uff0c\u4eca\u5929\u771f\u6109\u5feb\uff0c\u4e0b\u6b21\u518d\u4e00\u8d77\u73a9\u54e6\uff01";

            } else {
                this.message = "\u6211\u6709\u4e8b\u5148\u8d70\u4e86\uff0c\u4e0b\u6b21\u518d\u4e00\u8d77\u5192\u9669\u5427\uff01";

            }

            this.setWrappedText(this.message, player.getAvatar(),
                    player.getText(0), -1, (player.packed >> 4 & 0x3f) > 2);

            this.message = "\u4eca\u5929\u5c31\u5230\u8fd9\u91cc\u4e86\u5417\uff1f\u597d\u5427\uff0c\u62dc\u62dc\u3002";

            this.setWrappedText(this.message, random.getAvatar(),
                    random.getText(0), -1, (random.packed >> 4 & 0x3f) > 2);

            // A win raises happiness by 3 and a loss lowers it by 5.
            this.player.child.changeHappiness(win ? 3 : -5, true, true);
            this.player.child.hasOffspring = false;
            this.pets.addElement(this.player.child);
            this.queue.removeElement(this.player.child);
            this.queue.addElement(this.player.child);
            this.player.child = null;

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void handleDelivery(final Pet pet) {
        try {
            // Delivery state in cooldowns[3]: at 2, a non-negative cooldowns[2] gives the first
            // reply and sets 1, while a negative one gives the second and sets 0. At 1 or 0 a
            // reminder is shown and the state becomes 1; any other value shows nothing.
            if (this.player.cooldowns[3] == 2) {
                if (this.player.cooldowns[2] >= 0) {
                    this.message = "\u6211\u7684\u5feb\u9012\uff1f\u592a\u8c22\u8c22\u4e86\uff0c\u771f\u662f\u52b3\u70e6\u4f60\u4e86\u5462\uff01";

                    this.player.cooldowns[3] = 1;
                } else {
                    this.message = "\u6211\u7684\u5feb\u9012\uff1f\u600e\u4e48\u8fd9\u4e48\u665a\u624d\u9001\u6765\uff1f\uff01";

                    this.player.cooldowns[3] = 0;
                }
                this.setWrappedText(this.message, pet.getAvatar(), pet.getText(0),
                        -1, (pet.packed >> 4 & 0x3f) > 2);
            } else if (this.player.cooldowns[3] == 1
                    || this.player.cooldowns[3] == 0) {
                this.message = "\u5feb\u56de\u53bb\u590d\u547d\u5427\uff01";

                this.player.cooldowns[3] = 1;
                this.setWrappedText(this.message, pet.getAvatar(), pet.getText(0),
                        -1, (pet.packed >> 4 & 0x3f) > 2);
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Field codes 0 to 6 select year, month, day, hour, minute, second and millisecond.
     */
    public static short getDateField(final int field, final Calendar rtc) {
        try {
            switch (field) {
                case 0:
                    return (short) rtc.get(Calendar.YEAR);
                case 1:
                    // Calendar.MONTH counts from 0, so January's 0 is returned as 1.
                    return (short) (rtc.get(Calendar.MONTH) + 1);

                case 2:
                    return (short) rtc.get(Calendar.DAY_OF_MONTH);
                case 3:
                    return (short) rtc.get(Calendar.HOUR_OF_DAY);
                case 4:
                    return (short) rtc.get(Calendar.MINUTE);
                case 5:
                    return (short) rtc.get(Calendar.SECOND);
                case 6:
                    return (short) rtc.get(Calendar.MILLISECOND);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // Reached for a field outside 0 to 6, or after a caught exception such as a null rtc.
        return -13;

    }

    /**
     * Set when a challenge is accepted or through setOpponent, and cleared when a challenge
     * closes.
     */
    private Pet opponent;
}
