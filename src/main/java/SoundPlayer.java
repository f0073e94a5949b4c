/*
 * Plays encoded sounds held in 18 slots through the MIDP media API, with a single current player
 * at any time. Sound ids carry the slot in their low 16 bits; for playSlot the high bits are a
 * priority, and a new sound interrupts a playing one only with higher priority, with starts spaced
 * at least 100 frame-time units apart. select records a background choice that updateVolume,
 * polled regularly, starts, switches and fades in or out. current, volume and level are shared
 * static state describing the playing sound, and stopCurrent tears all of it down. Players are
 * built lazily from the stored bytes and reused until release.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    /**
     * Volume range per mime index for targetVolume, so the lowest option still plays at the
     * minimum.
     */
    private static final int[] minLevels = {30, 10, 10, 10}; //volume level min
    private static final int[] maxLevels = {100, 100, 100, 100}; //volume level max
    private Player player = null;
    private int priority = 0;
    private static SoundPlayer current = null;
    /**
     * Set when release meets the playing current sound; the next stopCurrent then disposes it, and
     * every stopCurrent clears the flag.
     */
    private static boolean disposeOnStop = false;
    private static VolumeControl volume = null;
    private static int level = 0;
    private static int fadeStep = 0;
    /**
     * Frame time of the last start, used to drop starts requested within 100 units of it.
     */
    private static long lastStartTime = 0L;
    private byte[] data = null;
    private int type = -1;
    private int playCount = 0;

    static {
        SoundPlayer.slots = new SoundPlayer[18];
    }
    public static SoundPlayer selected = null;
    /**
     * Bit 0 clear means fade between selections, bit 1 asks to leave a current sound that isn't
     * the selection, and bit 2 stops a selection that is already current from restarting.
     */
    public static int soundFlags = 0;
    private static final String[] mimeTypes = {"audio/amr", "audio/midi", "audio/x-tone-seq", "audio/x-wav"};
    private static SoundPlayer[] slots;

    // Memorizza il sample.
    private SoundPlayer(final byte[] sample, final int type) throws IOException {
        data = sample;
        this.type = type;
    }

    // Carica un sample.
    public static final void loadSlot(final int slot, final Resources resources, final int firstEntry) throws IOException {
        // The resource entry is firstEntry plus the slot index; an unknown type empties the slot
        // instead of failing.
        final int realSlot = slot & 0xFFFF;
        final int offset = realSlot + firstEntry;
        final int mime = mimeIndex(resources.readType(offset));
        if (mime >= 0) {
            SoundPlayer.slots[realSlot] = new SoundPlayer(resources.readData(offset), mime);
        } else {
            SoundPlayer.slots[realSlot] = null;
        }
    }

    // Dealloc it.
    public static final void release(final int sound, final boolean forced) {
        final int realSound = sound & 0xFFFF;
        final SoundPlayer slot = SoundPlayer.slots[realSound];
        if (slot != null) {
            // A playing sound isn't disposed unless forced; if it is the current one, stopCurrent
            // disposes it later, and the slot is emptied in every case.
            if (!forced && SoundPlayer.slots[realSound].isPlaying()) {
                if (SoundPlayer.slots[realSound] == SoundPlayer.current) {
                    SoundPlayer.disposeOnStop = true;
                }
            } else {
                SoundPlayer.slots[realSound].dispose();
            }
            SoundPlayer.slots[realSound] = null;
        }
    }

    // Riproduce un sample specifico.
    public static final void playSlot(final int sound, final boolean forced, final int fade) {
        final int realSound = sound & 0xFFFF;
        if (SoundPlayer.slots[realSound] != null) {
            // The high 16 bits of the id become the priority.
            SoundPlayer.slots[realSound].startPlayer(forced, sound >>> 16, fade);
        }
    }

    public static final boolean isLoaded(final int id) {
        return SoundPlayer.slots[id & 0xFFFF] != null;
    }

    private static int mimeIndex(final int type) {
        if (type == 6) //AMR
        {
            return 0;
        }
        if (type == 3) //MIDI
        {
            return 1;
        }
        if (type == 7) //x-tone-seq
        {
            return 2;
        }
        if (type == 8) //WAVE
        {
            return 3;
        }
        return -1;
    }

    private void dispose() {
        if (this == SoundPlayer.current) {
            stopCurrent();
        }
        if (this == SoundPlayer.selected) {
            SoundPlayer.selected = null;
        }
        if (player != null) {
            player.deallocate();
            player.close();
            player = null;
        }
        data = null;
    }

    private void startPlayer(final boolean restart, final int newPriority, final int fade) {
        if (data != null && Resources.isEnabled(0)) {
            try {
                // A request of lower or equal priority gives way to the current sound while it
                // still plays.
                if (SoundPlayer.current != null && SoundPlayer.current.priority >= newPriority && SoundPlayer.current.isPlaying()) {
                    return;
                }
                if (GameScreen.frameTime - SoundPlayer.lastStartTime < 100L) {
                    return;
                }
                SoundPlayer.lastStartTime = GameScreen.frameTime;
                priority = newPriority;
                // Resumes the current player in place unless a restart is asked; otherwise it
                // stops whatever is current and prepares this one.
                if (this == SoundPlayer.current && !restart) {
                    player.start();
                } else {
                    stopCurrent();
                    if (player == null) {
                        player = Manager.createPlayer(new ByteArrayInputStream(data), SoundPlayer.mimeTypes[type]);
                    }
                    SoundPlayer.current = this;
                    if (player != null) {
                        // A still-started player is deallocated first, then realized and
                        // prefetched, spinning until PREFETCHED before taking the volume control.
                        if (player.getState() == Player.STARTED) {
                            player.deallocate();
                        }
                        player.realize();
                        player.prefetch();
                        while (player.getState() != Player.PREFETCHED) {
                            Thread.yield();
                        } //PREFETCHED
                        SoundPlayer.volume = (VolumeControl) player.getControl("VolumeControl");
                        setVolumeDelta(fade);
                        player.start();
                        // A fade-in starts silent and updateVolume raises the level by fade on
                        // each call up to targetVolume.
                        if (fade > 0) {
                            setVolume(0);
                        } else {
                            applyVolume();
                        }

                    }
                }
            } catch (Exception lastError) {
                // Errors are stored rather than thrown, and playCount is still incremented.
                GameScreen.lastError = lastError;
            }
            ++playCount;
        }
    }

    private boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public static final boolean isAnyPlaying() {
        return SoundPlayer.current != null && SoundPlayer.current.isPlaying();
    }

    public static final void stopCurrent() {
        if (SoundPlayer.current != null) {
            if (SoundPlayer.current.player != null) {
                try {
                    SoundPlayer.current.player.stop();
                    SoundPlayer.current.player.deallocate();
                    // Waits until the player leaves STARTED before clearing current and volume.
                    while (SoundPlayer.current.player.getState() == Player.STARTED) {
                        Thread.yield();
                    }
                } catch (Exception lastError) {
                    GameScreen.lastError = lastError;
                }
            }
            final SoundPlayer previous = SoundPlayer.current;
            SoundPlayer.current = null;
            SoundPlayer.volume = null;
            if (SoundPlayer.disposeOnStop) {
                previous.dispose();
            }
        }
        SoundPlayer.disposeOnStop = false;
    }

    private static int targetVolume() {
        // Maps option 1 onto the type's range in eighths: AMR (30..100) at option 4 gives 4*70/8 +
        // 30 = 65.
        return Resources.getOption(1) * (SoundPlayer.maxLevels[SoundPlayer.current.type] - SoundPlayer.minLevels[SoundPlayer.current.type]) / 8 + SoundPlayer.minLevels[SoundPlayer.current.type];
    }

    public static final void applyVolume() {
        if (SoundPlayer.volume != null && SoundPlayer.current != null) {
            SoundPlayer.level = targetVolume();
            SoundPlayer.volume.setLevel(SoundPlayer.level);
        }
    }

    public static final void setVolume(final int volume) {
        if (SoundPlayer.volume != null) {
            SoundPlayer.level = volume;
            SoundPlayer.volume.setLevel(volume);
        }
    }

    public static final void stopAll() {
        SoundPlayer.lastStartTime = GameScreen.frameTime;
        stopCurrent();
    }

    public static final void setVolumeDelta(final int step) {
        SoundPlayer.fadeStep = step;
    }

    public static final void updateVolume() {
        updateSelection();
        if (SoundPlayer.current != null) {
            if (SoundPlayer.volume != null) {
                if (SoundPlayer.fadeStep != 0) {
                    // A fade-out lowers the level until it would reach zero and then stops the
                    // sound; a fade-in climbs, clamps at targetVolume and ends by clearing
                    // fadeStep.
                    int next = SoundPlayer.level + SoundPlayer.fadeStep;
                    if (SoundPlayer.fadeStep < 0) {
                        if (next > 0) {
                            setVolume(next);
                        }
                        if (next <= 0) {
                            stopCurrent();
                            SoundPlayer.fadeStep = 0;
                        }
                    } else {
                        final int target = targetVolume();
                        if (next > target) {
                            next = target;
                            SoundPlayer.fadeStep = 0;
                        }
                        setVolume(next);
                    }
                }
            } else if (SoundPlayer.fadeStep < 0) {
                stopCurrent();
                SoundPlayer.fadeStep = 0;
            }
        }
    }

    public static final void select(final int id, final int flags) {
        // A negative id clears the selection; flags are stored either way.
        if (id >= 0) {
            SoundPlayer.selected = SoundPlayer.slots[id & 0xFFFF];
        } else {
            SoundPlayer.selected = null;
        }
        SoundPlayer.soundFlags = flags;
    }

    private static void updateSelection() {
        boolean playing = false;
        final boolean fadeOut = (SoundPlayer.soundFlags & 0x1) == 0x0;
        // Only a sound that is really playing can be switched away from.
        if (SoundPlayer.current != null && (playing = SoundPlayer.current.isPlaying())) {
            if ((SoundPlayer.soundFlags & 0x2) != 0x0 && SoundPlayer.current != SoundPlayer.selected) {
                if (fadeOut) {
                    setVolumeDelta(-5);
                } else {
                    stopCurrent();
                    playing = false;
                }
                // Clears bit 1 so that the switch is handled only once.
                SoundPlayer.soundFlags &= 0xFFFFFFFD;
            }
        }
        // Starts the selection at priority 127 as a restart once nothing plays, unless it is
        // already current with bit 2 set; in fading mode it starts silent and rises by 5.
        if (!playing && SoundPlayer.selected != null && (SoundPlayer.selected != SoundPlayer.current || (SoundPlayer.soundFlags & 0x4) == 0x0)) {
            SoundPlayer.selected.startPlayer(true, 127, fadeOut ? 5 : 0);
        }
    }
}
