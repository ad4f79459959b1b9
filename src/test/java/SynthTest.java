/*
 * Tests the two sound synthesizers on the 8-bit test FITS file: Synth_fft and Synth each save the
 * region as a 16-bit stereo WAV file, Synth_fft also plays it to the sound output, and a save into
 * a missing folder must show an error dialog. Each run happens on synthThread, so the tests poll
 * until that thread ends before looking at the output.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Runs with the sound card's stand-in, stubs/asound.conf (see pom.xml) */
public class SynthTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    JCSpectrum spectrum() throws Exception {
        File f = Spectrograms.fits(dir.getRoot(), "burst.fit", 8);
        JCSpectrum spectrum = new JCSpectrum(f.getPath(), new Dimension(640, 400));
        // After unzoomAll there is no region and getRoi gives the whole picture, 63 columns wide
        // by the rule shown in JCSpectrumImageTest.
        spectrum.unzoomAll();
        return spectrum;
    }

    /* the loudest 16-bit sample from offset on */
    static int peak(byte[] sound, int offset) {
        // The loop reads whole little-endian shorts while two bytes remain, so a trailing odd byte
        // is skipped.
        ByteBuffer b = ByteBuffer.wrap(sound, offset, sound.length - offset).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        while (b.remaining() > 1) peak = Math.max(peak, Math.abs(b.getShort()));
        return peak;
    }

    /* checks a WAV file as wavFileClose leaves it, and gives its frame count */
    static int checkWav(File wav, float rate) throws Exception {
        AudioFormat format = AudioSystem.getAudioFileFormat(wav).getFormat();
        assertEquals(rate, format.getSampleRate(), 0);
        assertEquals(16, format.getSampleSizeInBits());
        assertEquals(2, format.getChannels());
        byte[] b = Files.readAllBytes(wav.toPath());
        ByteBuffer header = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // In the canonical 44-byte WAV header, the RIFF size at byte 4 counts all but the first 8
        // bytes, and the data size at byte 40 counts all but the header.
        assertEquals(b.length - 8, header.getInt(4));
        assertEquals(b.length - 44, header.getInt(40));
        // A peak above 100 shows that the data is not silence.
        assertTrue(peak(b, 44) > 100);
        // Each stereo 16-bit frame takes 2 × 2 = 4 bytes.
        return (b.length - 44) / 4;
    }

    @Test
    public void fftSaveWritesTheRegionAsWav() throws Exception {
        JCSpectrum spectrum = spectrum();
        Synth_fft synth = new Synth_fft();
        synth.setSpectrum(spectrum);
        File wav = new File(dir.getRoot(), "burst.wav");
        synth.save(wav.getPath());
        while (synth.synthThread.isAlive()) Thread.sleep(10);
        // Synth_fft writes 2048 frames per column at 11025 Hz, so 63 columns give 129024 frames.
        assertEquals(spectrum.getRoi().width * 2048, checkWav(wav, 11025));
    }

    @Test(timeout = 60000)
    public void fftSaveThatCannotWriteTellsTheUser() throws Exception {
        Synth_fft synth = new Synth_fft();
        synth.setSpectrum(spectrum());
        // A one-element array lets the lambda pass the message out.
        String[] told = { "" };
        ViewerTest.withDialog(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                synth.save(new File(dir.getRoot(), "missing/burst.wav").getPath());
            }
        }, JOptionPane.class, c -> {
            // The "" + turns a null message into "null" instead of throwing.
            told[0] = "" + ((JOptionPane) c).getMessage();
            ((JOptionPane) c).setValue(JOptionPane.OK_OPTION);
        });
        assertTrue(told[0], told[0].startsWith("Troubles opening write line"));
    }

    @Test
    public void frequencyBaseAtZeroKeepsTheTonesApart() {
        Synth_fft fft = new Synth_fft();
        Synth sine = new Synth();
        fft.jBase.setValue(0);
        sine.jBase.setValue(0);
        // With a base of 0 and 3 tones, both synthesizers must give tones an octave apart,
        // starting at 440 Hz.
        fft.nFreq = sine.nFreq = 3;
        for (double[] f : new double[][] { fft.initFreq(), sine.initFreq() })
            assertArrayEquals(new double[] { 440, 880, 1760 }, f, 1e-9);
    }

    @Test
    public void fftPlaySendsTheRegionToTheSoundDevice() throws Exception {
        // The sound output configured for the tests writes its bytes to this file; deleting it
        // first keeps an earlier run's bytes from counting.
        File device = new File("/tmp/rapp-sound.raw");   // where the stand-in writes
        device.delete();
        JCSpectrum spectrum = spectrum();
        Synth_fft synth = new Synth_fft();
        synth.setSpectrum(spectrum);
        synth.play();
        while (synth.synthThread.isAlive()) Thread.sleep(10);
        byte[] played = Files.readAllBytes(device.toPath());
        // 2048 frames per column at 4 bytes per frame.
        assertEquals(spectrum.getRoi().width * 2048 * 4, played.length);
        assertTrue(peak(played, 0) > 100);
    }

    @Test
    public void sineSynthSaveWritesOneToneAColumn() throws Exception {
        JCSpectrum spectrum = spectrum();
        Synth synth = new Synth();
        synth.setSpectrum(spectrum);
        File wav = new File(dir.getRoot(), "sine.wav");
        synth.save(wav.getPath());
        while (synth.synthThread.isAlive()) Thread.sleep(10);
        // Synth uses 22050 Hz and nFramesPerTone frames for each column of the region.
        assertEquals(spectrum.getRoi().width * synth.nFramesPerTone, checkWav(wav, 22050));
    }
}
