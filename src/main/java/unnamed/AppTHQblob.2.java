package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQblob extends MIDlet implements Runnable
{
    public static boolean active;
    public static int frameRate = 60;
    public static MenuScreen gameCanvas;
    public static byte[] loadedData;
    public static int score;
    public static AppTHQblob instance;
    public static final Object lock = new Object();
    public static Graphics screenGraphics;
    public static int cursorX;
    public static int cursorY;
    public static int cameraX;
    public static int cameraY2;
    private static int[] stack = new int[72];
    private static int bitState;
    // Pending sound commands, packed by encodeCommand
    private static final int[] colorTable = new int[16];
    private static int paletteIndex;
    public static int gameState;
    public static final Object[] slotValues = new Object[6];
    public static final SlotInfo[] slots = new SlotInfo[6];
    public static final ChannelPlayer[] players = new ChannelPlayer[6];
    private static boolean[] enabledFlags = { true, true, true };
    private static boolean audioLoaded;
    private static boolean busy;
    private static int[] levelCaps = { 3, 3, 3 };
    private static int[] savedLevels = { 3, 3, 3 };
    private static boolean[] activeSlots = new boolean[3];
    private static int[] currentSlot = { -1, -1, -1 };
    public static final String[] stringTable = new String[286];
    private static final int[] entryOffsets = new int[286];
    private static String currentText2;
    public static int[] counters;
    public static final byte[] data;
    public static DataInputStream resourceStream;
    public static int currentKey;
    public static int entryIndex;
    public static int streamPos;
    public static int[] blockedIds;
    private static long lastTime;
    private static byte[][] chunks;
    private static byte[][] buffers;
    private static Image[] images;
    private static short[][] altRanges;
    private static byte[][] chunkData;
    private static short[][] palette;
    private static long stamp;
    private static int dw;
    private static int dh;
    private static int dx;
    public static int[] levels;
    private static int levelScore;
    public static int mode;
    public static String message;
    private static final Effect[] effects;
    private static boolean flagL;
    private static boolean fadeOut;
    public static final int FLAG_ONE;
    public static final int FLAG_TWO;
    public static final int FLAG_THREE;
    public static final int[] colorSetI;
    public static final int[] colorSetM;
    public static int colorIndex2;
    public static Actor cursor;
    public static int cameraX2;
    
    public static final int lowWord(final long number) {
        // The cast keeps the low 32 bits and the mask keeps the low 16. Example: 0x123456789 gives
        // 0x6789.
        return (int)number & 0xFFFF;
    }
    
    public static void paint(final Graphics g) {
        AppTHQblob.screenGraphics = g;
        resetState();
        if (paletteD()) {
            AppTHQblob.screenGraphics.setColor(0);
            fillRect(AppTHQblob.screenGraphics, 0, 0, 240, 320);
        }
    }
    
    public static void drawStatus() {
        if (AppTHQblob.score > 0) {
            if (AppTHQblob.score >= nextRandom() - 2500) {
                AppTHQblob.screenGraphics.setColor(16777215);
                AppTHQblob.screenGraphics.fillRect(0, 0, 240, 320);
                AppTHQblob.screenGraphics.setColor(0);
                AppTHQblob.screenGraphics.drawString(new StringBuffer().append("TST ").append(AppTHQblob.loadedData != null).toString(), 120, 160, 17);
                showTest(true);
            }
            else {
                AppTHQblob.score = 0;
            }
        }
        AppTHQblob.screenGraphics = null;
    }
    
    private static final void pushRect(final int x, final int y, final int width, final int height, final int dx, final int dy) {
        // Each push stores 6 ints (x, y, dx, dy, width, height) after the 2 of the base entry. The
        // 72-entry stack therefore holds at most 11 nested pushes.
        AppTHQblob.stack[AppTHQblob.bitState++] = x;
        AppTHQblob.stack[AppTHQblob.bitState++] = y;
        AppTHQblob.stack[AppTHQblob.bitState++] = dx;
        AppTHQblob.stack[AppTHQblob.bitState++] = dy;
        AppTHQblob.stack[AppTHQblob.bitState++] = width;
        AppTHQblob.cursorX = width;
        AppTHQblob.stack[AppTHQblob.bitState++] = height;
        AppTHQblob.cursorY = height;
        // Translation adds to the previous one, and the camera offsets accumulate the same way.
        AppTHQblob.screenGraphics.translate(x, y);
        clipRect(AppTHQblob.screenGraphics, 0, 0, width, height);
        AppTHQblob.cameraX += dx;
        AppTHQblob.cameraY2 += dy;
    }
    
    private static final void resetState() {
        // The base entry is the full 240x320 screen with zero camera offset.
        AppTHQblob.bitState = 0;
        AppTHQblob.cameraX = 0;
        AppTHQblob.cameraY2 = 0;
        AppTHQblob.stack[AppTHQblob.bitState++] = 240;
        AppTHQblob.cursorX = 240;
        AppTHQblob.stack[AppTHQblob.bitState++] = 320;
        AppTHQblob.cursorY = 320;
    }
    
    public static final void queueSlotCommand(final int slot, final int path, final int level) {
        if (canQueue(1, slot)) {
            // path lands in the command's level field and level in its fade field. Only slots in
            // group 1 are queued.
            enqueue(2, slot, path, level);
        }
    }
    
    public static final void queueFadeIn(final int level) {
        // Type 5 stops every group 1 sound, and the argument becomes the fade.
        enqueue(5, 63, 0, level);
    }
    
    public static final void queueFadeOut(final int level) {
        // Type 6 stops every group 2 sound, and the argument becomes the fade.
        enqueue(6, 63, 0, level);
    }
    
    public static final void resetAll3() {
        stopAllSlots();
        queueStopAll();
    }
    
    public static final void queueStopAll() {
        enqueue(7, 63, 0, 0);
    }
    
    public static final int getVolumeOne() {
        return AppTHQblob.levelCaps[1];
    }
    
    public static final void queueLevelOne(final int level) {
        setLevel(level, 1);
    }
    
    public static final void queueLevelTwo(final int level) {
        setLevel(level, 2);
    }
    
    public static final void queueLevelZero(final int level) {
        setLevel(level, 0);
    }
    
    public static final boolean isActive(final int slot) {
        return AppTHQblob.slots[slot].group == 1;
    }
    
    public static final boolean isQueued(final int slot) {
        return AppTHQblob.slots[slot].group == 2;
    }
    
    public static final boolean isIdle(final int slot) {
        return AppTHQblob.slots[slot].group == 0;
    }
    
    public static final void setEnabledAll(final boolean enabled) {
        setChannel(enabled, 1);
        setChannel(enabled, 2);
        setChannel(enabled, 0);
    }
    
    public static final boolean isAnyEnabled() {
        return isOneEnabled() || isTwoEnabled() || isZeroEnabled();
    }
    
    public static final boolean isOneEnabled() {
        return isEnabled(1);
    }
    
    public static final boolean isTwoEnabled() {
        return isEnabled(2);
    }
    
    public static final boolean isZeroEnabled() {
        return isEnabled(0);
    }
    
    private static final void pushQueue(final int command) {
        // Once 16 commands are pending, further ones are dropped without notice.
        if (AppTHQblob.paletteIndex < 16) {
            AppTHQblob.colorTable[AppTHQblob.paletteIndex++] = command;
        }
    }
    
    private static final void enqueue(final int type, final int slot, final int level, final int fade) {
        pushQueue(encodeCommand(type, slot, level, fade));
    }
    
    // Bits 28-31 type, 22-27 slot (63 = all), 15-21 level, 0-14 fade
    private static final int encodeCommand(final int type, final int slot, final int level, final int fade) {
        // Types must stay 1 to 7. Decoding uses a signed shift, so a type of 8 or more would read
        // back negative, and a whole command of 0 is taken as an empty entry. Level fits 0-127 and
        // fade fits 0-32767; wider values spill into the next field. Example: encodeCommand(2, 5,
        // 3, 0) gives 0x21418000.
        return type << 28 | slot << 22 | level << 15 | fade << 0;
    }
    
    private static final void removeMatching(final int count, final int type, final int slot) {
        for (int i = 0; i < count; ++i) {
            if ((type == -1 || (AppTHQblob.colorTable[i] & 0xF0000000) >> 28 == type) && (slot == -1 || (AppTHQblob.colorTable[i] & 0xFC00000) >> 22 == slot)) {
                AppTHQblob.colorTable[i] = 0;
            }
        }
    }
    
    // Drops earlier commands that a later one makes pointless
    private static final void cullQueue() {
        // Walks from newest to oldest, so each command only clears older ones below it. A slot of
        // 63 becomes -1 so the match covers every slot. Cleared entries are 0 and fall through the
        // switch.
        for (int i = AppTHQblob.paletteIndex - 1; i >= 0; --i) {
            int slot;
            if ((slot = (AppTHQblob.colorTable[i] & 0xFC00000) >> 22) == 63) {
                slot = -1;
            }
            switch ((AppTHQblob.colorTable[i] & 0xF0000000) >> 28) {
                case 1: {
                    removeMatching(i, 1, slot);
                    break;
                }
                case 2: {
                    removeMatching(i, 2, slot);
                    break;
                }
                case 3: {
                    removeMatching(i, 3, slot);
                    break;
                }
                case 4: {
                    removeMatching(i, 1, slot);
                    removeMatching(i, 4, slot);
                    break;
                }
                case 5: {
                    // A stop for group 1 voids every older group 1 play, whatever its slot.
                    removeMatching(i, 2, -1);
                    removeMatching(i, 5, slot);
                    break;
                }
                case 6: {
                    removeMatching(i, 3, -1);
                    removeMatching(i, 6, slot);
                    break;
                }
                case 7: {
                    removeMatching(i, -1, -1);
                    break;
                }
            }
        }
    }
    
    private static final void runQueue() {
        // The length is taken once. Commands that findFreeSlot enqueues during this pass wait for
        // the next update, and they still survive the compaction that follows.
        final int paletteIndex = AppTHQblob.paletteIndex;
        int j = 0;
        while (j < paletteIndex) {
            switch ((AppTHQblob.colorTable[j] & 0xF0000000) >> 28) {
                // Group 0 plays are tried once and dropped. Types 2 and 3 stay queued and are
                // retried on the next update while tryPlay returns false.
                case 1: {
                    tryPlay(AppTHQblob.colorTable[j]);
                    AppTHQblob.colorTable[j] = 0;
                    break;
                }
                case 2: {
                    if (tryPlay(AppTHQblob.colorTable[j])) {
                        AppTHQblob.colorTable[j] = 0;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (tryPlay(AppTHQblob.colorTable[j])) {
                        AppTHQblob.colorTable[j] = 0;
                        break;
                    }
                    break;
                }
                case 4: {
                    stopSlotCommand(AppTHQblob.colorTable[j]);
                    AppTHQblob.colorTable[j] = 0;
                    break;
                }
                case 5: {
                    stopSlotCommand(AppTHQblob.colorTable[j]);
                    AppTHQblob.colorTable[j] = 0;
                    break;
                }
                case 6: {
                    stopSlotCommand(AppTHQblob.colorTable[j]);
                    AppTHQblob.colorTable[j] = 0;
                    break;
                }
                case 7: {
                    stopAllSlots();
                    AppTHQblob.colorTable[j] = 0;
                    break;
                }
            }
            ++j;
        }
    }
    
    public static final void update() {
        if (AppTHQblob.paletteIndex != 0) {
            // gameState is recounted as the number of players currently playing. tryPlay caps it
            // at 4.
            AppTHQblob.gameState = 0;
            for (int i = 0; i < 6; ++i) {
                if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true)) {
                    ++AppTHQblob.gameState;
                }
            }
            cullQueue();
            runQueue();
            int count = AppTHQblob.paletteIndex;
            AppTHQblob.paletteIndex = 0;
            for (int k = 0; k < count; ++k) {
                if (AppTHQblob.colorTable[k] == 0) {
                    // close the gap left by a handled command
                    for (int l = k + 1; l < count; ++l) {
                        AppTHQblob.colorTable[l - 1] = AppTHQblob.colorTable[l];
                    }
                    AppTHQblob.colorTable[count - 1] = 0;
                    --count;
                    --k;
                }
                else {
                    ++AppTHQblob.paletteIndex;
                }
            }
        }
        for (int m = 0; m < 6; ++m) {
            ChannelPlayer player;
            // A looping sound whose player reports isReady is restarted in place at its current
            // level. This goes straight through stopSlotCommand and tryPlay, not through the
            // queue.
            if ((player = AppTHQblob.players[m]) != null && player.slot != null && player.isReady() && player.slot.looping) {
                final int group = player.slot.group;
                final int id = player.slot.id;
                final int level = player.level;
                stopSlotCommand(encodeCommand(4 + group, id, 0, 0));
                tryPlay(encodeCommand(1 + group, id, level, 0));
            }
            if (player != null && player.isPlaying(true)) {
                player.render();
            }
        }
        // Dirty flags last one update, so isDirty reports a change made since the previous update.
        for (int channel = 0; channel < 3; ++channel) {
            AppTHQblob.activeSlots[channel] = false;
        }
    }
    
    private static final boolean isEnabled(final int channel) {
        return AppTHQblob.enabledFlags[channel];
    }
    
    private static final void stopAllSlots() {
        for (int i = 0; i < 6; ++i) {
            if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true)) {
                AppTHQblob.players[i].stop(0);
            }
        }
        AppTHQblob.gameState = 0;
        AppTHQblob.currentSlot[1] = -1;
        AppTHQblob.currentSlot[2] = -1;
    }
    
    /**
     * Returns true when the command is finished, whether played or discarded, and false when it
     * should stay queued. The type minus 1 is the group, which is also the channel index.
     */
    private static final boolean tryPlay(final int command) {
        final int slot = (command & 0xFC00000) >> 22;
        final int level = (command & 0x3F8000) >> 15;
        final int fade = (command & 0x7FFF) >> 0;
        final int type;
        final int channel = (type = (command & 0xF0000000) >> 28) - 1;
        if (AppTHQblob.slots[slot] == null) {
            return true;
        }
        if (type == 1) {
            if (AppTHQblob.busy) {
                return true;
            }
            if (AppTHQblob.players[slot] != null && AppTHQblob.players[slot].isPlaying(true)) {
                AppTHQblob.players[slot].stop(0);
                --AppTHQblob.gameState;
            }
        }
        else {
            // The slot is already the current sound of channel 1 or 2. Its player gets the new
            // fade and level instead of being started again.
            if (slot == AppTHQblob.currentSlot[1] || slot == AppTHQblob.currentSlot[2]) {
                if (AppTHQblob.busy) {
                    return false;
                }
                ChannelPlayer player;
                if ((player = findPlayer(slot)) != null) {
                    player.queue(fade, level);
                    return true;
                }
                return false;
            }
            else {
                for (int i = 0; i < 6; ++i) {
                    if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true) && ((ChannelPlayer)AppTHQblob.players[i]).slot.id == slot) {
                        findPlayer(slot).queue(fade, level);
                        AppTHQblob.currentSlot[channel] = slot;
                        return true;
                    }
                }
            }
        }
        if (!AppTHQblob.busy && isChannelOn(channel)) {
            // A current channel 1 or 2 sound whose getRemaining() exceeds the new slot's priority
            // keeps playing, and the request is discarded.
            if (channel != 0 && AppTHQblob.currentSlot[channel] != -1 && findPlayer(AppTHQblob.currentSlot[channel]).getRemaining() > AppTHQblob.slots[slot].priority) {
                return true;
            }
            // With 4 voices playing, findFreeSlot may stop one and lower gameState. If it stops
            // none, the request is discarded below.
            if (AppTHQblob.gameState >= 4) {
                findFreeSlot(slot);
            }
            if (AppTHQblob.gameState < 4) {
                // Uses the player stored at the slot's own index, which assignSample creates
                // during loading.
                if (AppTHQblob.players[slot].start(fade, level)) {
                    ++AppTHQblob.gameState;
                    if (channel != 0) {
                        AppTHQblob.currentSlot[channel] = slot;
                    }
                    return true;
                }
                return false;
            }
            else {
                return true;
            }
        }
        else {
            // While busy or with the channel off, a one-shot sound is dropped but a looping one
            // stays queued until it can start.
            if (!AppTHQblob.slots[slot].looping) {
                return true;
            }
            return false;
        }
    }
    
    private static final void stopSlotCommand(final int command) {
        final int slot = (command & 0xFC00000) >> 22;
        final int fade = (command & 0x7FFF) >> 0;
        final int type = (command & 0xF0000000) >> 28;
        // Stop types 4, 5 and 6 map to groups 0, 1 and 2. Slot 63 stops every sound of the group,
        // and each stopped player lowers gameState by one.
        final int group = type - 4;
        for (int i = 0; i < 6; ++i) {
            if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true) && ((ChannelPlayer)AppTHQblob.players[i]).slot.group == group && (slot == 63 || ((ChannelPlayer)AppTHQblob.players[i]).slot.id == slot)) {
                AppTHQblob.players[i].stop(fade);
                --AppTHQblob.gameState;
            }
        }
        // The current slot of channel 1 or 2 is cleared even when no player matched.
        if (group != 0) {
            AppTHQblob.currentSlot[group] = -1;
        }
    }
    
    private static boolean canQueue(final int group, final int slot) {
        if (AppTHQblob.slots[slot] == null) {
            return false;
        }
        // True only when the slot's own group equals the requested group.
        if (group != 1 || !isActive(slot)) {
            if (group != 2 || !isQueued(slot)) {
                return group == 0 && isIdle(slot);
            }
        }
        return true;
    }
    
    // Stops the playing sound that is least worth keeping for the given slot
    private static final ChannelPlayer findFreeSlot(final int slotIndex) {
        SlotInfo info;
        final int priority = (info = AppTHQblob.slots[slotIndex]).priority;
        final int group = info.group;
        int best = -1;
        int bestRemaining = Integer.MAX_VALUE;
        for (int i = 0; i < 6; ++i) {
            if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true)) {
                final int remaining = AppTHQblob.players[i].getRemaining();
                final int playerGroup;
                // A group 0 sound may be evicted when its getRemaining() equals the priority, and
                // on ties the later index wins. Other groups' sounds need a strictly lower value
                // when the requester is group 0. Otherwise equal is allowed, but ties keep the
                // earlier index.
                if (((playerGroup = ((ChannelPlayer)AppTHQblob.players[i]).slot.group) == 0 && remaining <= priority && remaining <= bestRemaining) || (playerGroup != 0 && group == 0 && remaining < priority && remaining < bestRemaining) || (playerGroup != 0 && group != 0 && remaining <= priority && remaining < bestRemaining)) {
                    best = i;
                    bestRemaining = remaining;
                }
            }
        }
        if (best != -1) {
            final boolean looping = ((ChannelPlayer)AppTHQblob.players[best]).slot.looping;
            final int id = ((ChannelPlayer)AppTHQblob.players[best]).slot.id;
            final int playerGroup = ((ChannelPlayer)AppTHQblob.players[best]).slot.group;
            final int level = AppTHQblob.players[best].level;
            stopSlotCommand(encodeCommand(4 + playerGroup, id, 0, 0));
            // A looping sound pushed out by another group is queued to play again at its old
            // level. This is skipped when a pending command already stops everything, stops that
            // id, or plays it.
            if (looping && playerGroup != group) {
                boolean cond = true;
                for (int j = 0; j < AppTHQblob.paletteIndex; ++j) {
                    final int type = (AppTHQblob.colorTable[j] & 0xF0000000) >> 28;
                    final int slot = (AppTHQblob.colorTable[j] & 0xFC00000) >> 22;
                    if (type == 7 || type == 4 + playerGroup && (slot == -1 || slot == id) || (type == 1 + playerGroup && slot == id)) {
                        cond = false;
                        break;
                    }
                }
                if (cond) {
                    enqueue(1 + playerGroup, id, level, 0);
                }
            }
            return AppTHQblob.players[best];
        }
        return null;
    }
    
    private static final void setLevel(final int level, final int channel) {
        if (AppTHQblob.levelCaps[channel] == level) {
            return;
        }
        final int previous = AppTHQblob.levelCaps[channel];
        // Dropping to 0 disables the channel, and setChannel saves the old level for later.
        // Raising from 0 stores the new level so that setChannel restores it as the cap.
        if (level == 0 && previous != 0) {
            setChannel(false, channel);
            AppTHQblob.levelCaps[channel] = level;
            return;
        }
        if (level != 0 && previous == 0) {
            AppTHQblob.savedLevels[channel] = level;
            setChannel(true, channel);
            return;
        }
        AppTHQblob.activeSlots[channel] = true;
        AppTHQblob.levelCaps[channel] = level;
    }
    
    public static boolean isDirty(final int channel) {
        return AppTHQblob.activeSlots[channel];
    }
    
    public static final void loadAudioTable() {
        if (!AppTHQblob.audioLoaded) {
            DataInputStream stream = null;
            try {
                final InputStream resourceAsStream = ((Object)AppTHQblob.instance).getClass().getResourceAsStream("/audio");
                (stream = new DataInputStream(resourceAsStream)).skipBytes(3);
                final int count = stream.readUnsignedByte();
                int offset = 4;
                for (int i = 0; i < count; ++i) {
                    ++offset;
                    if (stream.readBoolean()) {
                        final boolean firstFlag = stream.readBoolean();
                        final int firstByte = stream.readUnsignedByte();
                        final int secondByte = stream.readUnsignedByte();
                        final int thirdByte = stream.readUnsignedByte();
                        final boolean secondFlag = stream.readBoolean();
                        // -1 means this entry carries its own data. Any other value names an
                        // earlier entry whose data it shares, and that entry must already be in
                        // slots.
                        final byte sharedIndex = stream.readByte();
                        offset += 6;
                        int parent = sharedIndex;
                        if (sharedIndex == -1) {
                            parent = i;
                        }
                        // dataOffset points at the length int before the sample bytes. Example: a
                        // first entry holding 100 bytes of its own has dataOffset 4 + 1 + 6 = 11,
                        // and the next entry starts at 11 + 4 + 100 = 115.
                        int dataOffset = offset;
                        if (parent != i) {
                            dataOffset = AppTHQblob.slots[parent].offset;
                        }
                        AppTHQblob.slots[i] = createSlot(i, firstByte, secondByte, thirdByte, firstFlag, secondFlag, parent, dataOffset);
                        if (sharedIndex == -1) {
                            final int length = stream.readInt();
                            stream.skipBytes(length);
                            offset += 4 + length;
                        }
                    }
                }
                stream.close();
            }
            catch (Exception ex) {}
            // Marked as loaded even after a failure, so the table is never read twice.
            AppTHQblob.audioLoaded = true;
        }
    }
    
    public static void loadAudio() {
        loadAudioTable();
    }
    
    public static final int releaseUnused() {
        int count = 0;
        // Inactive slots lose their value and their player. The return value counts the active
        // slots.
        for (int i = 0; i < 6; ++i) {
            boolean b;
            if (b = isSlotActive(i)) {
                ++count;
            }
            if (!b) {
                AppTHQblob.slotValues[i] = null;
                if (AppTHQblob.players[i] != null) {
                    AppTHQblob.players[i].release();
                    AppTHQblob.players[i] = null;
                }
            }
        }
        return count;
    }
    
    public static final void openStream() {
        if (AppTHQblob.resourceStream == null) {
            AppTHQblob.resourceStream = new DataInputStream(((Object)AppTHQblob.instance).getClass().getResourceAsStream("/audio"));
            AppTHQblob.streamPos = 0;
            AppTHQblob.entryIndex = 0;
        }
    }
    
    private static final byte[] readSample(final SlotInfo slotInfo) {
        try {
            // The stream only moves forward, so slotInfo.offset must not be behind streamPos.
            // Loading in slot order, with shared slots reusing their parent's value, keeps
            // requests moving forward.
            AppTHQblob.resourceStream.skipBytes(slotInfo.offset - AppTHQblob.streamPos);
            final int length;
            final byte[] b = new byte[length = AppTHQblob.resourceStream.readInt()];
            readInto(AppTHQblob.resourceStream, b, 0, length);
            // The new position is just past the sample: the offset, its 4-byte length, then the
            // bytes.
            AppTHQblob.streamPos = slotInfo.offset + 4 + length;
            return b;
        }
        catch (Exception ex) {
            // Any failure yields null, and loadStep then stores null as the slot's value.
            return null;
        }
    }
    
    public static final Object getSample(final int slot) {
        return readSample(AppTHQblob.slots[slot]);
    }
    
    private static final boolean hasFollower(final int slot) {
        for (int i = slot + 1; i < 6; ++i) {
            if (isSharedWith(slot, i)) {
                return true;
            }
        }
        return false;
    }
    
    private static final boolean isSharedWith(final int parent, final int slot) {
        // A later slot that still has no value and takes its data from parent.
        if (AppTHQblob.slotValues[slot] == null && AppTHQblob.slots[slot] != null && AppTHQblob.slots[slot].parent == parent) {
            return true;
        }
        return false;
    }
    
    private static void assignSample(final int slot, final Object o) {
        AppTHQblob.slotValues[slot] = o;
        if (AppTHQblob.players[slot] != null) {
            AppTHQblob.players[slot].release();
        }
        (AppTHQblob.players[slot] = newPlayer()).attach(AppTHQblob.slots[slot]);
    }
    
    // Loads one slot per call; returns true once all slots are done
    public static final boolean loadStep() {
        if (AppTHQblob.entryIndex < 6) {
            final boolean slotActive = isSlotActive(AppTHQblob.entryIndex);
            final boolean b = AppTHQblob.slotValues[AppTHQblob.entryIndex] == null && slotActive;
            final boolean follower = hasFollower(AppTHQblob.entryIndex);
            if (b || follower) {
                Object value;
                // A slot that already holds a value passes it on to its followers. Otherwise the
                // sample is read once, even when the slot itself isn't active, so its followers
                // still get it.
                if (!b && (!follower || AppTHQblob.slotValues[AppTHQblob.entryIndex] != null)) {
                    value = AppTHQblob.slotValues[AppTHQblob.entryIndex];
                }
                else {
                    value = getSample(AppTHQblob.entryIndex);
                }
                if (b) {
                    assignSample(AppTHQblob.entryIndex, value);
                }
                // Followers are filled here whether active or not. When their own turn comes they
                // already hold a value, so no second read happens.
                if (follower) {
                    for (int i = AppTHQblob.entryIndex + 1; i < 6; ++i) {
                        if (isSharedWith(AppTHQblob.entryIndex, i)) {
                            assignSample(i, value);
                        }
                    }
                }
            }
            if (slotActive) {
                ++AppTHQblob.counters[1];
            }
            ++AppTHQblob.entryIndex;
        }
        // After the last slot the stream is closed, and every later call returns true.
        if (AppTHQblob.entryIndex == 6) {
            closeStream();
            return true;
        }
        return false;
    }
    
    public static final void pauseAll() {
        // While busy is set, tryPlay starts nothing new: group 0 plays are dropped and looping
        // ones stay queued.
        AppTHQblob.busy = true;
        for (int i = 0; i < 6; ++i) {
            if (AppTHQblob.players[i] != null) {
                AppTHQblob.players[i].setPaused(true);
            }
        }
    }
    
    public static final void resumeAll() {
        AppTHQblob.busy = false;
        for (int i = 0; i < 6; ++i) {
            if (AppTHQblob.players[i] != null) {
                AppTHQblob.players[i].resume();
            }
        }
    }
    
    public static final void restartSlot(final int channel) {
        if (channel != 1 && channel != 2) {
            return;
        }
        final int slot;
        if ((slot = AppTHQblob.currentSlot[channel]) == -1) {
            return;
        }
        SlotInfo slotInfo;
        if ((slotInfo = AppTHQblob.slots[slot]) == null) {
            return;
        }
        final ChannelPlayer player;
        if ((player = findPlayer(slot)) == null) {
            return;
        }
        final int level = player.level;
        // The stop must be queued before the replay. cullQueue lets a newer type 5 or 6 erase
        // every older play of the matching type, so the reverse order would lose the replay. Run
        // in queue order, the group is stopped first and the looping slot starts again at its old
        // level.
        enqueue(4 + channel, 63, 0, 0);
        if (slotInfo.looping) {
            enqueue(1 + channel, slot, level, 0);
        }
    }
    
    private static boolean isSlotActive(final int slot) {
        // A slot counts as active when readStatus(7, slot, 0) shares a bit with currentKey.
        if (AppTHQblob.slots[slot] != null && (readStatus(7, slot, 0) & AppTHQblob.currentKey) != 0x0) {
            return true;
        }
        return false;
    }
    
    public static void closeStream() {
        if (AppTHQblob.resourceStream != null) {
            try {
                AppTHQblob.resourceStream.close();
            }
            catch (Exception ex) {}
            AppTHQblob.resourceStream = null;
        }
    }
    
    private static final ChannelPlayer findPlayer(final int slot) {
        for (int i = 0; i < 6; ++i) {
            ChannelPlayer channelPlayer;
            if ((channelPlayer = AppTHQblob.players[i]) != null && channelPlayer.slot != null && channelPlayer.slot.id == slot && channelPlayer.isPlaying(true)) {
                return channelPlayer;
            }
        }
        return null;
    }
    
    private static final void setChannel(final boolean cond, final int channel) {
        if (cond != isEnabled(channel)) {
            AppTHQblob.enabledFlags[channel] = cond;
            if (cond) {
                // A saved level of 0 falls back to 3.
                if (AppTHQblob.savedLevels[channel] != 0) {
                    AppTHQblob.levelCaps[channel] = AppTHQblob.savedLevels[channel];
                }
                else {
                    AppTHQblob.levelCaps[channel] = 3;
                }
                if (channel != 0) {
                    for (int i = 0; i < 6; ++i) {
                        if (AppTHQblob.players[i] != null && ((ChannelPlayer)AppTHQblob.players[i]).slot != null && ((ChannelPlayer)AppTHQblob.players[i]).slot.group == channel) {
                            AppTHQblob.players[i].resume();
                            AppTHQblob.activeSlots[channel] = true;
                        }
                    }
                    return;
                }
            }
            else {
                AppTHQblob.savedLevels[channel] = AppTHQblob.levelCaps[channel];
                AppTHQblob.levelCaps[channel] = 0;
                // Disabling channel 0 queues a stop of every group 0 sound. Channels 1 and 2 keep
                // their players, and enabling later calls resume() on them.
                if (channel == 0) {
                    enqueue(4, 63, 0, 0);
                    return;
                }
                for (int j = 0; j < 6; ++j) {
                    if (AppTHQblob.players[j] != null && ((ChannelPlayer)AppTHQblob.players[j]).slot != null && ((ChannelPlayer)AppTHQblob.players[j]).slot.group == channel) {
                        AppTHQblob.players[j].setPaused(false);
                        AppTHQblob.activeSlots[channel] = false;
                    }
                }
            }
        }
    }
    
    private static final boolean isChannelOn(final int channel) {
        return AppTHQblob.enabledFlags[channel] && AppTHQblob.levelCaps[channel] != 0;
    }
    
    public static final int getLevel(final int channel) {
        return AppTHQblob.levelCaps[channel];
    }
    
    public static boolean hasActivePlayer() {
        for (int i = 0; i < 6; ++i) {
            if (AppTHQblob.players[i] != null && AppTHQblob.players[i].isPlaying(true)) {
                return true;
            }
        }
        return false;
    }
    
    public static ChannelPlayer newPlayer() {
        return new SimplePlayer();
    }
    
    public static SlotInfo createSlot(final int id, final int firstByte, final int secondByte, final int thirdByte, final boolean firstFlag, final boolean secondFlag, final int parent, final int offset) {
        return new SlotInfo(id, firstByte, secondByte, thirdByte, firstFlag, secondFlag, parent, offset);
    }
    
    public static final String getString(final int index) {
        // A negative index gives null; an index of 286 or more throws.
        if (index < 0) {
            return null;
        }
        return AppTHQblob.stringTable[index];
    }
    
    public static final String getItemString(final int index) {
        // Item strings start at entry 13, so index 0 reads entry 13.
        return AppTHQblob.stringTable[13 + index];
    }
    
    // Records where each string entry starts in the text resource
    public static final void loadStringOffsets() {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(((Object)AppTHQblob.instance).getClass().getResourceAsStream(new StringBuffer().append('/').append(getTextResourceName()).toString()))).readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            final int count = stream.readUnsignedShort();
            // The header is 3 bytes plus the 2-byte count, so the first entry starts at 5.
            // Example: an entry with id 7 and 10 bytes records offset 7, just past the id, and the
            // next entry starts at 7 + 2 + 10 = 19.
            int offset = 5;
            for (int i = 0; i < count; ++i) {
                final int id = stream.readUnsignedShort();
                offset += 2;
                // Ids must be below 286; a larger one throws and ends the scan with the rest
                // unrecorded. An offset of 0 marks an id with no entry.
                AppTHQblob.entryOffsets[id] = offset;
                final int length = stream.readUnsignedShort();
                stream.skipBytes(length);
                offset += 2 + length;
            }
            stream.close();
            return;
        }
        catch (Exception ex) {
            return;
        }
    }
    
    public static final int countPendingStrings() {
        int count = 0;
        for (int i = 0; i < 286; ++i) {
            // Strings whose status shares no bit with currentKey are dropped. The count covers
            // needed strings that are not loaded yet but have an entry in the resource.
            if ((readStatus(5, i, 0) & AppTHQblob.currentKey) != 0) {
                if (AppTHQblob.stringTable[i] == null && AppTHQblob.entryOffsets[i] != 0) {
                    ++count;
                }
            }
            else {
                AppTHQblob.stringTable[i] = null;
            }
        }
        return count;
    }
}
