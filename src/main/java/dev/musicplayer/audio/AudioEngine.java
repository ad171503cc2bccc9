/*
 * Keeps a playlist and a current index, and plays one track at a time as a Clip, with the decoding
 * done on a single daemon worker thread. Local tracks are decoded from their path. SOUNDCLOUD
 * tracks first have a stream URL resolved and are downloaded to a file, which is then played as a
 * local track. Shared state is guarded by the object's monitor, and the status and progress fields
 * are volatile so the HUD can poll them. When a clip ends by itself, its listener queues a move to
 * the next track on the worker; shutdown stops playback and stops the worker.
 */
package dev.musicplayer.audio;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class AudioEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger("musicplayer/audio");

    private final List<Track> playlist = new ArrayList<>();
    /**
     * -1 means there is no current track; addTrack sets it to 0 on the first add, and removeTrack
     * sets it back to -1 when the list becomes empty.
     */
    private int currentIndex = -1;

    private Clip currentClip;
    private boolean paused = false;
    private long pausePosition = 0;
    /**
     * Set around every stop the engine makes itself, so that the line listener, which can run on
     * another thread, can tell those stops apart from a clip ending.
     */
    private volatile boolean manualStop = false;
    private float volume = 1.0f;

    /**
     * With a single thread, loads and auto-advances run one at a time in the order they were
     * submitted; as a daemon thread it does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "musicplayer-audio");
        t.setDaemon(true);
        return t;
    });

    public final SoundCloudService soundCloud = new SoundCloudService();

    // 0.0 - 1.0, -1 коли завантаження немає
    public volatile float downloadProgress = -1f;
    /**
     * Empty means there is nothing to show; it is overwritten by the worker and by the download
     * callbacks.
     */
    public volatile String statusMessage = "";

    public synchronized void addTrack(Track track) {
        playlist.add(track);
        if (currentIndex < 0) currentIndex = 0;
    }

    public synchronized void removeTrack(int index) {
        if (index < 0 || index >= playlist.size()) return;
        playlist.remove(index);
        // Removing a track before the current one shifts the index down with it, so it keeps
        // pointing at the same track. Otherwise the index is clamped only when it falls past the
        // end: with 3 tracks and index 2, removing the last gives index 1, and emptying the list
        // gives -1.
        if (index < currentIndex) currentIndex--;
        else if (currentIndex >= playlist.size()) currentIndex = playlist.size() - 1;
    }

    /** Оновлює title треку за source */
    public synchronized void replaceTrackTitle(String source, String newTitle) {
        // Only the first track whose source matches is renamed; if none matches, nothing changes.
        for (Track t : playlist) {
            if (t.getSource().equals(source)) {
                t.setTitle(newTitle);
                break;
            }
        }
    }

    public synchronized void clearPlaylist() {
        stop();
        playlist.clear();
        currentIndex = -1;
    }

    /**
     * A read-only view backed by the list, not a copy, so callers see later changes but cannot
     * make any.
     */
    public List<Track> getPlaylist() {
        return Collections.unmodifiableList(playlist);
    }

    public int getCurrentIndex() { return currentIndex; }

    public synchronized Track getCurrentTrack() {
        if (currentIndex >= 0 && currentIndex < playlist.size()) {
            return playlist.get(currentIndex);
        }
        return null;
    }

    // Захист від швидких дублюючих запитів
    private volatile long lastCommandTime = 0;
    private static final long COMMAND_DEBOUNCE_MS = 200;

    /**
     * A command is refused if the last accepted one was less than 200 ms ago; only accepted
     * commands move the timestamp. Calls at 0, 150 and 250 ms: the first is accepted, the second
     * refused, and the third accepted (250 − 0 ≥ 200). play, nextTrack and previousTrack all share
     * this, including the automatic advance when a track ends.
     */
    private boolean canExecuteCommand() {
        long now = System.currentTimeMillis();
        if (now - lastCommandTime < COMMAND_DEBOUNCE_MS) {
            return false;
        }
        lastCommandTime = now;
        return true;
    }

    public synchronized void play(int index) {
        if (!canExecuteCommand()) return;
        // An out-of-range index is dropped silently, but it still uses up the debounce window.
        if (index < 0 || index >= playlist.size()) return;
        currentIndex = index;
        stop();
        playCurrentTrack();
    }

    /**
     * Returns at once; the actual loading happens later on the worker or in the download
     * callbacks.
     */
    public void playCurrentTrack() {
        Track track = getCurrentTrack();
        if (track == null) return;

        if (track.getType() == Track.Type.SOUNDCLOUD) {
            playSoundCloud(track);
        } else {
            // Any type other than SOUNDCLOUD is treated as a file path.
            playLocal(track.getSource());
        }
    }

    private void playLocal(String path) {
        // Any failure in decoding or opening is logged and shown in statusMessage; the playlist
        // and the current clip are left as they were.
        executor.submit(() -> {
            try {
                statusMessage = "";
                File file = new File(path);
                AudioInputStream rawStream = AudioSystem.getAudioInputStream(file);
                AudioInputStream pcmStream = toPcm(rawStream);

                Clip clip = AudioSystem.getClip();
                clip.open(pcmStream);
                // The clip holds the decoded audio now, so the streams and the file are closed.
                pcmStream.close();
                rawStream.close();

                // The clip fields are swapped under the lock because the tick and render threads
                // read them. The clip this one replaces (a load queued before it) is stopped and
                // closed first, so only one clip ever sounds.
                synchronized (this) {
                    stop();
                    currentClip = clip;
                    paused = false;
                    pausePosition = 0;
                }

                // The volume is applied after the swap, outside the lock, so the new clip starts
                // at the current level.
                applyVolumeToClip(clip);

                clip.addLineListener(event -> {
                    if (event.getType() == LineEvent.Type.STOP) {
                        if (manualStop) return;
                        // The advance is queued behind any pending load. If a newer clip has
                        // replaced this one by then, or the engine is paused (a pause STOP that
                        // arrived after manualStop was reset), the stale STOP does nothing.
                        executor.submit(() -> {
                            synchronized (AudioEngine.this) {
                                if (currentClip != clip || paused) return;
                            }
                            nextTrack();
                        });
                    }
                });

                // The clip is started only after the listener is attached, so its STOP event
                // cannot be missed.
                clip.start();
                LOGGER.info("Грає: {}", path);

            } catch (Exception e) {
                LOGGER.error("Помилка відтворення: {}", path, e);
                statusMessage = "Помилка: " + e.getMessage();
            }
        });
    }

    private void playSoundCloud(Track track) {
        // The worker only starts the resolve; the callbacks run wherever the futures complete, and
        // playLocal queues the decoding back onto the worker.
        executor.submit(() -> {
            statusMessage = "SoundCloud: отримання потоку...";
            downloadProgress = 0f;

            soundCloud.resolveStreamUrl(track.getSource()).thenAccept(streamUrl -> {
                if (streamUrl == null) {
                    downloadProgress = -1f;
                    statusMessage = "SoundCloud: не вдалось отримати потік";
                    return;
                }

                // The choice is made by substring alone: a URL that contains ".m3u8", "/hls/" or
                // "playlist" anywhere takes the HLS path.
                boolean isHls = streamUrl.contains(".m3u8") || streamUrl.contains("/hls/") || streamUrl.contains("playlist");

                if (isHls) {
                    statusMessage = "SoundCloud: завантаження HLS...";
                    // Set to 5% so the HUD shows a download in progress before the first progress
                    // callback arrives.
                    downloadProgress = 0.05f;
                    soundCloud.downloadHls(track.getSource(), streamUrl, progress -> {
                        downloadProgress = progress;
                        // A progress value of 0.42 is shown as "SoundCloud: 42%".
                        statusMessage = String.format("SoundCloud: %.0f%%", progress * 100);
                    }).thenAccept(file -> {
                        // Reset to -1 on success and on failure alike, which hides the progress
                        // bar.
                        downloadProgress = -1f;
                        if (file == null) {
                            statusMessage = "SoundCloud: помилка HLS";
                            return;
                        }
                        statusMessage = "";
                        playLocal(file.getAbsolutePath());
                    });
                } else {
                    statusMessage = "SoundCloud: завантаження...";
                    downloadProgress = 0.05f;
                    soundCloud.downloadDirect(track.getSource(), streamUrl, progress -> {
                        downloadProgress = progress;
                        statusMessage = String.format("SoundCloud: %.0f%%", progress * 100);
                    }).thenAccept(file -> {
                        downloadProgress = -1f;
                        if (file == null) {
                            statusMessage = "SoundCloud: помилка завантаження";
                            return;
                        }
                        statusMessage = "";
                        playLocal(file.getAbsolutePath());
                    });
                }
            });
        });
    }

    public void togglePlayPause() {
        synchronized (this) {
            // With no clip loaded (nothing played yet, or after stop), this starts loading the
            // current track instead of toggling; unlike next and previous, it is not debounced.
            if (currentClip == null) { playCurrentTrack(); return; }
            if (paused) {
                // Resumes from the position recorded at pause; stop() sets that position back to
                // 0.
                currentClip.setMicrosecondPosition(pausePosition);
                currentClip.start();
                paused = false;
            } else {
                pausePosition = currentClip.getMicrosecondPosition();
                // The flag only covers a STOP event delivered during this call; a STOP that
                // arrives later is ignored by the listener's paused check.
                manualStop = true;
                currentClip.stop();
                manualStop = false;
                paused = true;
            }
        }
    }

    public void stop() {
        synchronized (this) {
            if (currentClip != null) {
                manualStop = true;
                currentClip.stop();
                // Closing frees the line; a closed clip is never reused, since the field is
                // cleared on the next line.
                currentClip.close();
                currentClip = null;
                manualStop = false;
            }
            // Reset even when there is no clip, so a pause state never outlives a stop.
            paused = false;
            pausePosition = 0;
        }
    }

    public synchronized void nextTrack() {
        if (!canExecuteCommand()) return;
        if (playlist.isEmpty()) return;
        // Wraps around: index 2 of 3 tracks goes to 0.
        currentIndex = (currentIndex + 1) % playlist.size();
        stop();
        playCurrentTrack();
    }

    public synchronized void previousTrack() {
        if (!canExecuteCommand()) return;
        if (playlist.isEmpty()) return;
        // Wraps backwards: index 0 of 3 gives (0 − 1 + 3) % 3 = 2.
        currentIndex = (currentIndex - 1 + playlist.size()) % playlist.size();
        stop();
        playCurrentTrack();
    }

    public boolean isPlaying() {
        synchronized (this) {
            return currentClip != null && currentClip.isRunning();
        }
    }

    public boolean isPaused() { return paused; }

    public float getTrackProgress() {
        synchronized (this) {
            // -1 means there is no clip or its length is unknown; otherwise the result is a
            // fraction, so 30,000,000 µs played of 120,000,000 µs gives 0.25.
            if (currentClip == null) return -1f;
            long total = currentClip.getMicrosecondLength();
            if (total <= 0) return -1f;
            return (float) currentClip.getMicrosecondPosition() / total;
        }
    }

    public float getVolume() { return volume; }

    public void setVolume(float volume) {
        // Clamped to 0–1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        this.volume = Math.max(0.0f, Math.min(1.0f, volume));
        synchronized (this) {
            if (currentClip != null) {
                applyVolumeToClip(currentClip);
            }
        }
    }

    private void applyVolumeToClip(Clip clip) {
        if (!clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) return;
        FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
        // Converts linear volume to decibels: 1.0 gives 0 dB and 0.5 gives about -6.02 dB. Values
        // at or below 0.0001 use the control's minimum, which avoids log10(0) being negative
        // infinity. The result is then clamped to the control's range.
        float dB = volume > 0.0001f ? (float)(20.0 * Math.log10(volume)) : gain.getMinimum();
        gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), dB)));
    }

    private AudioInputStream toPcm(AudioInputStream input) {
        AudioFormat sourceFormat = input.getFormat();
        // Signed PCM of any sample size or byte order passes through unchanged.
        if (sourceFormat.getEncoding() == AudioFormat.Encoding.PCM_SIGNED) {
            return input;
        }
        // The target is 16-bit signed little-endian at the source rate and channel count; a frame
        // is channels × 2 bytes, so 4 bytes for stereo.
        AudioFormat pcmFormat = new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                sourceFormat.getSampleRate(),
                16,
                sourceFormat.getChannels(),
                sourceFormat.getChannels() * 2,
                sourceFormat.getSampleRate(),
                false // little-endian
        );
        // Throws IllegalArgumentException if no installed provider supports the conversion;
        // playLocal's catch reports that as an error.
        return AudioSystem.getAudioInputStream(pcmFormat, input);
    }

    public void shutdown() {
        stop();
        // shutdownNow interrupts the worker and drops any queued loads or advances.
        executor.shutdownNow();
    }
}
