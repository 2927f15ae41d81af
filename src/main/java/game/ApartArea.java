/*
 * Runs one area's chain of projects and the pacing of customer spawns. Each area is built from a
 * tab-separated data row and gets its Project list from assignProjects; reset then sets its slot
 * layout and clears its progress. The state field links the project calls: reset sets -1,
 * startNextProject checks shop requirements and sets 0, advance acts only in state 1 and sets 2
 * when the timer runs out, and startNextProject proceeds only from -1 or 2. The spawn methods
 * count frames against an interval derived from scores and weather, then draw an unlocked guest at
 * random. load and save keep the progress fields in one fixed order.
 */
package game;

import app.AppData;
import app.archive.Dialog;
import app.battle.Human;
import app.battle.MathUtil;
import app.battle.UnitManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Localizer;

public final class ApartArea extends FlagBase {
    /**
     * Indexed by a project's areaId and passed through Localizer.translate before display.
     */
    public static String[] areaNames = {"\u4f4f\u5b85\u8857", "my_depart", "\u529e\u516c\u8857", "\u516c\u56ed"};
    /**
     * Scratch list shared by every area; pickCustomer clears and refills it on each call, so its
     * contents hold only for the call that built them.
     */
    private static Vector candidates = new Vector();
    /**
     * Projects for this area in the order assignProjects appended them; projectIndex and
     * currentIndex are positions in this vector.
     */
    public Vector projects;
    /**
     * Number of completed projects, raised by advance; startNextProject checks the requirements of
     * the project at this position.
     */
    public int projectIndex;
    /**
     * Project being run; startNextProject moves it forward by one only when leaving state 2, and
     * advance reads the completed project here.
     */
    public int currentIndex;
    public int state;
    public int timer;
    public int frameCount;
    public int interval;
    /**
     * Raised by effect type 2 completions; in updateScore a higher bonus lowers the weather
     * multiplier.
     */
    public int bonus;
    /**
     * Raised by effect type 3 completions; updateScore scales fundScore by it.
     */
    public int level;
    public int workingCount;
    public int doneCount;
    public int popScore;
    public int fundScore;
    public int demandScore;
    public int totalScore;
    /**
     * limits[0] is the spawn interval at totalScore 0 and limits[1] the interval at totalScore
     * 100; spawnByRate uses limits[1] alone as its period.
     */
    public int[] limits = new int[2];
    public int[] slots = new int[4];
    public AppData game;
    public GameState player;
    public String areaName;
    public String label;
    /**
     * Weather factor from the last updateScore call, 1.0 outside weather 1 to 3.
     */
    public float multiplierValue;

    /**
     * Expects tab-separated columns id, name, limits[0], limits[1], label, flag bits; a row "2, X,
     * 300, 120, L, 0" gives id 2 and limits {300, 120}.
     */
    public ApartArea(String line) {
        this.game = AppData.getInstance();
        this.player = GameState.getInstance();
        String[] parts = StringUtil.split(line, "\t", true);
        this.id = Integer.parseInt(parts[0]);
        this.areaName = parts[1];
        int idx = 2;
        for (int limitIdx = 0; limitIdx < this.limits.length; limitIdx++) {
            this.limits[limitIdx] = Integer.parseInt(parts[idx++]);
        }
        this.label = parts[idx++];
        this.flagBits = Integer.parseInt(parts[idx++]);
    }

    /**
     * Replaces every area's projects vector, then appends each project to the area at its areaId,
     * keeping projectList order; each areaId must be a valid index into areas.
     */
    public static void assignProjects(ApartArea[] areas, Project[] projectList) {
        int i;
        for (i = 0; i < areas.length; i++) {
            areas[i].projects = new Vector();
        }
        for (i = 0; i < projectList.length; i++) {
            areas[projectList[i].areaId].projects.addElement(projectList[i]);
        }
    }

    /**
     * Derives the spawn interval from three scores. popScore maps totalReputation 0..10000 onto
     * 0..100, fundScore is reputation times a factor that goes from 100 to 150 with level, and
     * demandScore maps popularity against its cap onto 0..100.
     */
    private void updateScore() {
        GameState gs = GameState.getInstance();
        this.popScore = MathUtil.interpolateClampedInt(gs.totalReputation, 0, 10000, 0, 100, true);
        this.fundScore = gs.reputation;
        this.fundScore = (this.fundScore * MathUtil.interpolateClampedInt(this.level, 0, 100, 100, 150, true)) / 100;
        this.demandScore = MathUtil.interpolateClampedInt(GameState.popularity, 0, gs.getPopularityCap(), 0, 100, true);
        // With demandScore 40, fundScore 60 and popScore 50: (int)(20 + 30) = 50, then 50 * 0.6 +
        // 0.6 * 50 = 60.
        this.totalScore = (int) (((int) (0.5f * this.demandScore + 0.5f * this.fundScore)) * 0.6f + 0.6f * this.popScore);
        // A higher totalScore moves the base interval from limits[0] toward limits[1].
        int baseInterval = MathUtil.interpolateClampedInt(this.totalScore, 0, 100, this.limits[0], this.limits[1], true);
        // For each listed weather the multiplier is highest at bonus 0 and falls to its floor at
        // bonus 100.
        this.multiplierValue = 1.0f;
        if (GameState.currentWeather == 3) {
            this.multiplierValue = MathUtil.interpolateClamped(this.bonus, 0.0f, 100.0f, 2.5f, 1.3f, true);
        } else if (GameState.currentWeather == 2) {
            this.multiplierValue = MathUtil.interpolateClamped(this.bonus, 0.0f, 100.0f, 2.0f, 1.2f, true);
        } else if (GameState.currentWeather == 1) {
            this.multiplierValue = MathUtil.interpolateClamped(this.bonus, 0.0f, 100.0f, 1.5f, 1.1f, true);
        }
        // A base interval of 200 in weather 2 with bonus 0 gives 200 * 2.0 = 400 frames, so the
        // wait between spawns doubles.
        this.interval = (int) (baseInterval * this.multiplierValue);
    }

    public final void reset() {
        // 230 plus 30 per id, e.g. 290 for id 2; spawnByInterval fires on its first call when this
        // already meets interval.
        this.frameCount = (this.id * 30) + 230;
        // Refreshes interval before the first spawn check.
        updateScore();
        int idx;
        // Layouts by id: 0 gives {5,-3,-3,-3}, 2 gives {16,-1,-1,-1}, 3 gives {31,-2,-2,-2}; any
        // other id leaves slots unchanged.
        if (this.id == 0) {
            for (idx = 0; idx < this.slots.length; idx++) {
                this.slots[idx] = -3;
            }
            this.slots[0] = 5;
        } else if (this.id == 1) {
            for (idx = 0; idx < this.slots.length; idx++) {
                this.slots[idx] = -3;
            }
        } else if (this.id == 2) {
            for (idx = 0; idx < this.slots.length; idx++) {
                this.slots[idx] = -1;
            }
            this.slots[0] = 16;
        } else if (this.id == 3) {
            for (idx = 0; idx < this.slots.length; idx++) {
                this.slots[idx] = -2;
            }
            this.slots[0] = 31;
        }
        // Overrides the id 1 fill above, leaving {-4,0,-3,-3}.
        if (this.id == 1) {
            this.slots[0] = -4;
            this.slots[1] = 0;
            this.slots[2] = -3;
            this.slots[3] = -3;
        }
        // Both indexes at 0 and state -1 let startNextProject open the first project.
        this.projectIndex = 0;
        this.currentIndex = 0;
        this.state = -1;
    }

    /**
     * Does nothing outside state 1. Subtracts delta from timer, and the step that takes it to zero
     * or below completes the project at currentIndex once, since state then leaves 1.
     */
    public final void advance(int delta) {
        if (this.state == 1) {
            this.timer -= delta;
            if (this.timer <= 0) {
                this.timer = 0;
                this.state = 2;
                Project completedProject = (Project) this.projects.elementAt(this.currentIndex);
                // Dialog text is the translated area name and the project title joined by a tab.
                this.game.mallScreen.addDialog(Dialog.create(49, Localizer.translate(areaNames[completedProject.areaId]) + "\t" + completedProject.title));
                Dialog dialog;
                // effectType 0 has no effect; 1 stores effectValue into the project's slot; 2 and
                // 3 add effectValue to bonus or level of the area at the project's areaId, which
                // can be another area; 4 and 5 only queue a dialog.
                if (completedProject.effectType != 0) {
                    if (completedProject.effectType == 1) {
                        this.slots[completedProject.slot] = completedProject.effectValue;
                    } else {
                        ApartArea area;
                        if (completedProject.effectType == 2) {
                            dialog = new Dialog(80, completedProject.effectValue);
                            AppData.getInstance().mallScreen.addDialog(dialog);
                            area = this.game.areas[completedProject.areaId];
                            area.bonus += completedProject.effectValue;
                        } else if (completedProject.effectType == 3) {
                            dialog = new Dialog(81, completedProject.effectValue);
                            AppData.getInstance().mallScreen.addDialog(dialog);
                            area = this.game.areas[completedProject.areaId];
                            area.level += completedProject.effectValue;
                        } else if (completedProject.effectType == 4) {
                            dialog = new Dialog(25, completedProject.effectValue);
                            AppData.getInstance().mallScreen.addDialog(dialog);
                        } else if (completedProject.effectType == 5) {
                            dialog = new Dialog(73, completedProject.effectValue);
                            AppData.getInstance().mallScreen.addDialog(dialog);
                        }
                    }
                }
                // Dialog.unlockedGuests is shared, so it is emptied before this completion's
                // unlocks are collected.
                if (Dialog.unlockedGuests.size() > 0) {
                    Dialog.unlockedGuests.removeAllElements();
                }
                for (int idx = 0; idx < this.game.guestSlots.length; idx++) {
                    // Uses projectIndex before the increment below, so a guest with
                    // unlockProjectIndex 0 unlocks when the first project completes; guests
                    // already unlocked are skipped.
                    if (this.id == this.game.guestSlots[idx].areaId && this.projectIndex == this.game.guestSlots[idx].unlockProjectIndex && !this.player.guestUnlocked[idx]) {
                        this.player.unlockCustomer(this.game.guestSlots[idx]);
                        Dialog.unlockedGuests.addElement(this.game.guestSlots[idx]);
                    }
                }
                // One summary dialog covers all guests unlocked by this completion.
                if (Dialog.unlockedGuests.size() > 0) {
                    this.game.mallScreen.addDialog(new Dialog(74, this.id));
                }
                this.state = 2;
                // projectIndex now points startNextProject at the next project.
                this.projectIndex++;
            }
        }
    }

    /**
     * Reads four slots and then eight ints in the order save writes them, so a change to one must
     * be made in the other too. The scores and multiplierValue are not stored and come back on the
     * next updateScore call.
     */
    public final void load(InputStream in) throws IOException {
        for (int idx = 0; idx < this.slots.length; idx++) {
            this.slots[idx] = StreamUtil.readInt(in);
        }
        this.projectIndex = StreamUtil.readInt(in);
        this.currentIndex = StreamUtil.readInt(in);
        this.state = StreamUtil.readInt(in);
        this.timer = StreamUtil.readInt(in);
        this.frameCount = StreamUtil.readInt(in);
        this.interval = StreamUtil.readInt(in);
        this.bonus = StreamUtil.readInt(in);
        this.level = StreamUtil.readInt(in);
    }

    /**
     * Writes 12 ints: the four slots, then the progress fields in the order load reads them.
     */
    public final void save(OutputStream out) throws IOException {
        for (int idx = 0; idx < this.slots.length; idx++) {
            StreamUtil.writeInt(out, this.slots[idx]);
        }
        StreamUtil.writeInt(out, this.projectIndex);
        StreamUtil.writeInt(out, this.currentIndex);
        StreamUtil.writeInt(out, this.state);
        StreamUtil.writeInt(out, this.timer);
        StreamUtil.writeInt(out, this.frameCount);
        StreamUtil.writeInt(out, this.interval);
        StreamUtil.writeInt(out, this.bonus);
        StreamUtil.writeInt(out, this.level);
    }

    /**
     * Returns without change unless state is -1 or 2; area 1 also waits for stage to rise above 0.
     */
    public final void startNextProject() {
        if (this.state != 2 && this.state != -1) {
            return;
        }
        if (this.id == 1 && this.player.stage <= 0) {
            return;
        }
        // Proceeds unless gameData.ints[1] is 0 and ints[2] is below 5; with ints[1] 0 and ints[2]
        // 4, the sum 4 + 1 is below 6 and nothing opens.
        if (this.game.gameData.ints[1] + 1 != 1 || this.game.gameData.ints[2] + 1 >= 6) {
            // Stops once currentIndex is on the last project or every project has completed.
            if (this.currentIndex != this.projects.size() - 1 && this.projectIndex < this.projects.size()) {
                Project nextProject = (Project) this.projects.elementAt(this.projectIndex);
                boolean requirementsMet = true;
                int idx = 0;
                int ridx;
                Shop tenant;
                // every required shop type must be present with at least the required level
                while (true) {
                    // A match needs level + 1 to reach the required level, so required level 3 is
                    // met by a shop at level 2; the first unmet entry returns with state
                    // unchanged, and an empty requiredTypes passes at once.
                    if (idx < nextProject.requiredTypes.length) {
                        requirementsMet = false;
                        ridx = 0;
                        while (true) {
                            if (ridx < this.player.visitors.size()) {
                                tenant = (Shop) this.player.visitors.elementAt(ridx);
                                if (tenant.tenant.target.id == nextProject.requiredTypes[idx] && tenant.level + 1 >= nextProject.requiredLevels[idx]) {
                                    requirementsMet = true;
                                    break;
                                }
                                ridx++;
                            } else {
                                break;
                            }
                        }
                        if (requirementsMet) {
                            idx++;
                        } else {
                            return;
                        }
                    } else {
                        break;
                    }
                }
                // From state 2 the finished project is left behind; from -1 currentIndex stays 0
                // so the first project opens.
                if (this.state == 2) {
                    this.currentIndex++;
                }
                this.state = 0;
                // The opened project is read at currentIndex, while the requirements above came
                // from the project at projectIndex.
                nextProject = (Project) this.projects.elementAt(this.currentIndex);
                String message = StringUtil.format(Localizer.translate("\u8ffd\u52a0\u4e86<0>\u7684\u6295\u8d44\u8ba1\u5212"), Localizer.translate(String.valueOf(areaNames[nextProject.areaId])));
                this.game.mallScreen.showMessage(message);
                // Achievement bit 1 is set on every open; the menu bit and its notice are added
                // only the first time.
                this.player.achievementFlagsA = BitFlags.add(this.player.achievementFlagsA, 1);
                if (!BitFlags.has(this.player.menuFlags, 1)) {
                    this.player.menuFlags = BitFlags.add(this.player.menuFlags, 1);
                    this.game.mallScreen.showNotice("\u83dc\u5355\u8ffd\u52a0\u4e86\uff62\u6295\u8d44\uff63", 60);
                    this.player.achievementFlagsA = BitFlags.add(this.player.achievementFlagsA, 1);
                }
                // Flag 2 picks a dialog by imgId; without it, effectType 4 picks one by
                // effectValue, and any other project shows only the message above.
                if (BitFlags.has(nextProject.flags, 2)) {
                    System.out.println("\u25a0ApartArea.java update_week() next_project.img_id = " + nextProject.imgId + ", apdat_.customer[Customer.ID_RALRAREX].imgId_ = " + this.game.guestSlots[Customer2.ralrarexId].kind);
                    if (nextProject.imgId == Customer2.ralrarexId) {
                        Dialog dialog = Dialog.create(110, null);
                        this.game.mallScreen.addDialog(dialog);
                        dialog.imageId = nextProject.imgId;
                        return;
                    } else if (nextProject.imgId == Customer2.abufaraId) {
                        Dialog dialog = Dialog.create(111, null);
                        this.game.mallScreen.addDialog(dialog);
                        dialog.imageId = nextProject.imgId;
                        return;
                    } else if (nextProject.requiredTypes.length <= 0 || nextProject.requiredTypes[0] == -1) {
                        return;
                    } else {
                        Dialog dialog2 = Dialog.create(63, this.game.tenantTypes[nextProject.requiredTypes[0]].displayName + "\t" + this.game.gameData.strings[0] + "\t" + Localizer.translate(areaNames[nextProject.areaId]));
                        this.game.mallScreen.addDialog(dialog2);
                        dialog2.imageId = nextProject.imgId;
                        // Follow-up dialog 69 is queued only with the first such requirement
                        // dialog, tracked by bit 1048576.
                        if (!BitFlags.has(this.player.achievementFlagsB, 1048576)) {
                            this.player.achievementFlagsB = BitFlags.add(this.player.achievementFlagsB, 1048576);
                            this.game.mallScreen.addDialog(Dialog.create(69, null));
                            return;
                        }
                        return;
                    }
                } else if (nextProject.effectType == 4) {
                    // Values 3, 4, 6, 7 and 8 each map to their own dialog, all given
                    // gameData.strings[0]; other values show none.
                    if (nextProject.effectValue == 3) {
                        this.game.mallScreen.addDialog(Dialog.create(99, this.game.gameData.strings[0]));
                        return;
                    } else if (nextProject.effectValue == 4) {
                        this.game.mallScreen.addDialog(Dialog.create(100, this.game.gameData.strings[0]));
                        return;
                    } else if (nextProject.effectValue == 6) {
                        this.game.mallScreen.addDialog(Dialog.create(98, this.game.gameData.strings[0]));
                        return;
                    } else if (nextProject.effectValue == 7) {
                        this.game.mallScreen.addDialog(Dialog.create(108, this.game.gameData.strings[0]));
                        return;
                    } else if (nextProject.effectValue == 8) {
                        this.game.mallScreen.addDialog(Dialog.create(109, this.game.gameData.strings[0]));
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Called once per frame; every interval frames it resets the counter, refreshes score and
     * interval, and tries to spawn. Returns null on waiting frames and when pickCustomer finds
     * nothing.
     */
    public final Human spawnByInterval() {
        this.frameCount++;
        if (this.frameCount >= this.interval) {
            this.frameCount = 0;
            updateScore();
            return pickCustomer();
        }
        return null;
    }

    /**
     * Same pacing, but on the fixed period limits[1] and without refreshing the score, so interval
     * is left as it was.
     */
    public final Human spawnByRate() {
        this.frameCount++;
        if (this.frameCount >= this.limits[1]) {
            this.frameCount = 0;
            return pickCustomer();
        }
        return null;
    }

    /**
     * Takes a free unit first; when UnitManager has none, no candidates are built and null is
     * returned.
     */
    public final Human pickCustomer() {
        Human picked = UnitManager.getInstance().findFreeUnit();
        if (picked != null) {
            if (candidates.size() > 0) {
                candidates.removeAllElements();
            }
            AppData game = AppData.getInstance();
            // Starts at Customer2.baseIndex; a slot is eligible when it belongs to this area, is
            // unlocked, and is neither active nor already shown.
            for (int idx = Customer2.baseIndex; idx < game.guestSlots.length; idx++) {
                if (game.guestSlots[idx].areaId == this.id && !game.guestSlots[idx].active && !game.guestSlots[idx].wasShown && this.player.guestUnlocked[idx]) {
                    candidates.addElement(game.guestSlots[idx]);
                }
            }
            // With no candidate the free unit is left unspawned.
            if (candidates.size() == 0) {
                return null;
            }
            // randomBelow chooses one candidate, whose id becomes characterType before spawn.
            int pickIdx = MathUtil.randomBelow(candidates.size());
            picked.characterData = (Customer2) candidates.elementAt(pickIdx);
            picked.characterType = picked.characterData.id;
            picked.spawn();
            return picked;
        }
        return null;
    }

    /**
     * Counts unlocked, inactive guest slots of this area from index 0 and without the wasShown
     * check, so it can exceed the number pickCustomer draws from.
     */
    public final int countAvailable() {
        AppData appData = AppData.getInstance();
        int total = 0;
        for (int idx = 0; idx < appData.guestSlots.length; idx++) {
            if (appData.guestSlots[idx].areaId == this.id && this.player.guestUnlocked[idx] && !appData.guestSlots[idx].active) {
                total++;
            }
        }
        return total;
    }

    /**
     * workingCount counts each unlocked guest slot in this area and doneCount the ones among them
     * in state 1; both restart from zero on each call.
     */
    public final void countSlots() {
        this.workingCount = 0;
        this.doneCount = 0;
        for (int idx = 0; idx < this.game.guestSlots.length; idx++) {
            if (this.game.guestSlots[idx].areaId == this.id && this.player.guestUnlocked[idx]) {
                this.workingCount++;
                if (this.game.guestSlots[idx].state == 1) {
                    this.doneCount++;
                }
            }
        }
    }
}
