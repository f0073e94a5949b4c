// Stand-in for the phone's MMAPI Manager (MicroEmulator's keeps no player states): only the
// createPlayer that SoundPlayer calls, for the sampled content the data files carry (WAV).
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    public static Player createPlayer(final InputStream stream, final String type) throws IOException, MediaException {
        if (!"audio/x-wav".equals(type)) {
            throw new MediaException("unsupported content type " + type);
        }
        return new ClipPlayer(stream, type);
    }
}
