/*
 * Plays bundled audio through MMAPI, keeping at most one music player and one effect player alive.
 * play(0, n) replaces any current music with the nth MIDI file looping without end. Any other type
 * replaces the current effect with the nth WAV played once, and stop halts only the music.
 * loadResource reads each file whole into memory before a player is built from it.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private String[] sfxPaths;
    private int sfxIndex;
    private String[] midiPaths;
    private String sfxMimeType;
    private String midiMimeType;
    /**
     * play does nothing while this is below 1; it starts at 1.
     */
    private int enabled;
    private int midiIndex;
    private Player sfxPlayer;
    private Player midiPlayer;
    private VolumeControl volumeControl;

    public SoundPlayer() {
        this.sfxIndex = -1;
        this.midiIndex = -1;
        this.enabled = 1;
        this.sfxPaths = new String[]{"/begin.wav","/pass.wav","/bomb.wav","/rocket.wav"};
        this.midiPaths = new String[]{"/s1.mid","/s2.mid","/s3.mid"};
        this.midiMimeType = "audio/midi";
        this.sfxMimeType = "audio/x-wav";
    }

    public final void play(int type, int index) {
        // Negative indexes, a disabled player and indexes past the chosen list's end all return
        // without touching the current players.
        if(index < 0) {
            return;
        }

        if(this.enabled < 1) {
            return;
        }

        if(type == 0) {
            if(index >= this.midiPaths.length) {
                return;
            }
        }
        else if(index >= this.sfxPaths.length) {
            return;
        }

        // The old player of the same kind is stopped, closed and deallocated, each step swallowing
        // its own failure so that one failing call does not skip the rest.
        if(type == 0) {
            if(this.midiPlayer != null) {
                try {
                    this.midiPlayer.stop();
                }
                catch(Exception e) {
                }

                try {
                    this.midiPlayer.close();
                }
                catch(Exception e) {
                }

                try {
                    this.midiPlayer.deallocate();
                }
                catch(Exception e) {
                }

                this.midiPlayer = null;
            }

            this.midiPlayer = null;
        }
        else {
            if(this.sfxPlayer != null) {
                try {
                    this.sfxPlayer.stop();
                }
                catch(Exception e) {
                }

                try {
                    this.sfxPlayer.close();
                }
                catch(Exception e) {
                }

                try {
                    this.sfxPlayer.deallocate();
                }
                catch(Exception e) {
                }

                this.sfxPlayer = null;
            }

            this.sfxPlayer = null;
        }

        try {
            if(type == 0) {
                if(this.midiPlayer != null) {
                    this.midiPlayer.close();
                    this.midiPlayer = null;
                }

                // A null resource makes the ByteArrayInputStream constructor throw; the outer
                // catch swallows it and leaves no music player.
                byte[] data = SoundPlayer.loadResource(this.midiPaths[index]);
                this.midiPlayer = Manager.createPlayer(new ByteArrayInputStream(data), this.midiMimeType);
                this.midiPlayer.realize();
                // A loop count of -1 repeats the track indefinitely, while effects use 1 and play
                // once.
                this.midiPlayer.setLoopCount(-1);
                this.volumeControl = (VolumeControl)this.midiPlayer.getControl("VolumeControl");
                this.volumeControl.setLevel(100);
                if(index != this.midiIndex && this.midiIndex != -1) {
                    this.midiPlayer.stop();
                }

                this.midiPlayer.start();
                // The remembered index only feeds the stop check above on later calls.
                this.midiIndex = index;
            }
            else {
                if(this.sfxPlayer != null) {
                    this.sfxPlayer.close();
                    this.sfxPlayer = null;
                }

                byte[] data = SoundPlayer.loadResource(this.sfxPaths[index]);
                this.sfxPlayer = Manager.createPlayer(new ByteArrayInputStream(data), this.sfxMimeType);
                this.sfxPlayer.realize();
                this.sfxPlayer.prefetch();
                this.sfxPlayer.setLoopCount(1);
                this.volumeControl = (VolumeControl)this.sfxPlayer.getControl("VolumeControl");
                this.volumeControl.setLevel(100);
                if(index != this.sfxIndex && this.sfxIndex != -1) {
                    this.sfxPlayer.stop();
                }

                this.sfxPlayer.start();
                this.sfxIndex = index;
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * With no music player the call throws inside the try and is ignored.
     */
    public final void stop() {
        try {
            this.midiPlayer.stop();
        }
        catch(Exception e) {
        }
    }

    /**
     * Reads a classpath resource into a byte array, returning null for a null path, a missing or
     * empty resource, or any I/O failure.
     */
    private static byte[] loadResource(String path) {
        if(path == null) {
            return null;
        }

        try {
            InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream(path);
            if(stream == null) {
                return null;
            }

            // Measure the resource size by skipping through it, then reopen to read
            int size = (int)stream.skip(400000L);
            stream.close();
            if(size < 1) {
                return null;
            }

            stream = Runtime.getRuntime().getClass().getResourceAsStream(path);
            byte[] data = new byte[size];
            int offset = 0;
            int read;
            // read may return fewer bytes than asked, so the loop keeps filling from offset until
            // the array is full.
            do {
                read = stream.read(data, offset, data.length - offset);
                offset += read;
            }
            while(read != -1 && offset < data.length);

            stream.close();
            return data;
        }
        catch(Exception e) {
        }

        return null;
    }
}
