// Stand-in for the phone's MMAPI player: keeps the MIDP player states and plays sampled
// sound through Java Sound (a Clip); it is its own VolumeControl.
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

final class ClipPlayer implements Player, VolumeControl {

    private final InputStream stream;
    private final String type;
    private AudioFormat format = null;
    private byte[] samples = null;
    private Clip clip = null;
    private int state = UNREALIZED;
    private long endsAt = 0L;
    private int level = 100;
    private boolean muted = false;

    ClipPlayer(final InputStream stream, final String type) {
        this.stream = new BufferedInputStream(stream);
        this.type = type;
    }

    // reads the media's header and samples
    public synchronized void realize() throws MediaException {
        if (state == UNREALIZED) {
            try {
                final AudioInputStream audio = AudioSystem.getAudioInputStream(stream);
                format = audio.getFormat();
                samples = new byte[(int) audio.getFrameLength() * format.getFrameSize()];
                new DataInputStream(audio).readFully(samples);
            } catch (Exception e) {
                throw new MediaException(e.toString());
            }
            state = REALIZED;
        }
    }

    // takes the audio device and hands it the samples
    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            try {
                clip = AudioSystem.getClip();
                clip.open(format, samples, 0, samples.length);
            } catch (Exception e) {
                clip = null;
                throw new MediaException(e.toString());
            }
            state = PREFETCHED;
            applyGain();
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            if (clip.getFramePosition() >= clip.getFrameLength()) {
                clip.setFramePosition(0);
            }
            endsAt = System.currentTimeMillis() + (clip.getMicrosecondLength() - clip.getMicrosecondPosition()) / 1000L;
            state = STARTED;
            clip.start();
        }
    }

    public synchronized void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
            clip.stop();
        }
    }

    // gives the audio device back (Java Sound's close waits up to 2 s for a clip that was
    // draining when stopped: not on the caller's thread)
    public synchronized void deallocate() {
        stop();
        if (state == PREFETCHED) {
            new Thread(clip::close).start();
            clip = null;
            state = REALIZED;
        }
    }

    public synchronized void close() {
        deallocate();
        state = CLOSED;
    }

    // end of media, once the line has played it out (a device that does not keep time takes the
    // samples at once) and its time has passed: back to PREFETCHED
    public synchronized int getState() {
        if (state == STARTED && System.currentTimeMillis() >= endsAt && !clip.isRunning()) {
            state = PREFETCHED;
        }
        return state;
    }

    public Control getControl(final String name) {
        return "VolumeControl".equals(name) ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public synchronized int setLevel(final int level) {
        this.level = Math.max(0, Math.min(100, level));
        applyGain();
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    public synchronized void setMute(final boolean muted) {
        this.muted = muted;
        applyGain();
    }

    public boolean isMuted() {
        return muted;
    }

    // level 0..100 as the line's gain in decibels
    private void applyGain() {
        if (clip != null) {
            final FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            final float db = muted || level == 0 ? gain.getMinimum() : (float) (20.0 * Math.log10(level / 100.0));
            gain.setValue(Math.max(gain.getMinimum(), db));
        }
    }

    public String getContentType() {
        return type;
    }

    public long getDuration() {
        return clip == null ? TIME_UNKNOWN : clip.getMicrosecondLength();
    }

    public long getMediaTime() {
        return clip == null ? TIME_UNKNOWN : clip.getMicrosecondPosition();
    }

    public long setMediaTime(final long now) throws MediaException {
        throw new MediaException("not supported");
    }

    public void setLoopCount(final int count) {
    }

    public void addPlayerListener(final PlayerListener listener) {
    }

    public void removePlayerListener(final PlayerListener listener) {
    }
}
