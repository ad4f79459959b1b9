/*
 * Turns a rectangular region of a spectrum image into sound: each column becomes one tone and each
 * row becomes one sine partial, with the pixel byte setting its amplitude. A Swing dialog holds
 * sliders for tone duration, attack, channel offset, frequency base and gain, and its Play and
 * Save buttons build a SynthThread. That thread streams 16-bit stereo PCM to a SourceDataLine, or
 * writes it after a WAV header into a file. The thread reads columns from the JCSpectrum and
 * synthesizes each one with addSpectrum, keeping phase and last amplitudes in Synth fields so each
 * tone continues from the one before. A Timer moves the spectrum's highlight line to the column
 * being output; tone duration and attack are fixed when the thread is built, while gain, base and
 * channel are read again for every tone.
 */
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Synth extends JFrame {
    /**
     * PCM bytes for one tone (nFramesPerTone * nFrameSize), refilled by addSpectrum for every
     * tone.
     */
    byte[] sound;
    /**
     * Per row, in radians per sample; rebuilt by initOmega from nBase and nAChannel.
     */
    double[] omega;
    /**
     * Per-row phase, carried from tone to tone so each sine continues where it stopped.
     */
    double[] phi;
    double[] amp;
    /**
     * Amplitudes of the previous tone; the attack ramps from these to amp.
     */
    double[] ampLast;
    /**
     * Per-frame amplitude increment used during the attack.
     */
    double[] ampAttack;
    int nFramesPerTone;
    int nSampleFrequency = 22050;
    /**
     * Seconds per tone; the float literal widens to about 0.1, and (int)(22050 * that) still gives
     * 2205 frames.
     */
    double fToneDuration = .1f;
    JSlider jToneDuration;
    double fAttackFraction = .1f;
    JSlider jAttackFraction;
    /**
     * Row offset that sounds at 440 Hz in initFreq; it starts at 0.
     */
    int nAChannel;
    JSlider jAChannel;
    /**
     * Rows per octave in initFreq.
     */
    int nBase = 7;
    JSlider jBase;
    /**
     * Percent of the 32000 full-scale level shared by all rows.
     */
    int nGain = 50;
    JSlider jGain;
    String spectrumFileName;
    int nFramesAttack;
    int nSampleSizeBits = 16;
    int nChannels = 2;
    /**
     * 2 bytes per 16-bit sample times 2 channels gives 4, which matches the 4 bytes addSpectrum
     * writes per frame.
     */
    int nFrameSize = 2 * nChannels;
    int nFrameRate = nSampleFrequency;
    boolean bBigEndian = false;
    int nFreq;
    int nTones;
    int nMinAmp;
    int nMaxAmp;
    int nFrames;
    /**
     * The output line's buffer holds this many tones.
     */
    int nToneBuffer = 20;
    /**
     * The run loop keeps going only while this is true; interrupt() clears it.
     */
    boolean playContinue;
    JCSpectrum spectrum;
    SynthThread synthThread;

    public void finalize() {
	this.spectrum = null;
    }

    /**
     * One play or save run; each constructor derives the settings, opens its output, then starts
     * both the timer and the thread.
     */
    public static class SynthThread implements Runnable {
        Thread thread;
        SourceDataLine outLine;
        RandomAccessFile wavFile;
        AudioFormat format;
        Rectangle roi;
        DataLine.Info info;
        Timer timer;

        private final Synth synth;

	public SynthThread(Synth synth, Rectangle roi, int nMinAmp, 
			   int nMaxAmp){
            this.synth = synth;
	    initSynthThread(roi, nMinAmp, nMaxAmp);

            // Must follow initSynthThread, because format is only set there.
            info = new DataLine.Info(SourceDataLine.class, format);

	    initOutLine();

	    // Whole seconds, truncated: 300 columns at 0.1 s print 30.
	    System.out.println("Playtime: " + (int)(synth.nTones * synth.fToneDuration) + "s");

	    timer = new Timer();
            // Fires once per tone period, e.g. every 100 ms, starting immediately.
            timer.schedule(new updateSpectrumLine(this), 0,
                           (long)(synth.fToneDuration * 1000));

	    thread.start();
	}

	public SynthThread(Synth synth, Rectangle roi, 
			   int nMinAmp, int nMaxAmp, String spectrumFileName){
            this.synth = synth;
	    initSynthThread(roi, nMinAmp, nMaxAmp);

            // A recording-line Info, used only to produce the WAV header in initFileLine.
            info = new DataLine.Info(TargetDataLine.class, format);

	    initFileLine(spectrumFileName);

	    System.out.println("Playtime: " + (int)(synth.nTones * synth.fToneDuration) + "s");

	    timer = new Timer();
            timer.schedule(new updateSpectrumLine(this), 0,
                           (long)(synth.fToneDuration * 1000));

	    thread.start();
	}

	/**
	 * Creates the thread without starting it and writes derived values into Synth fields shared
	 * with addSpectrum. At 22050 Hz, 0.1 s and 10% attack this gives 2205 frames per tone, 220
	 * attack frames and an 8820-byte sound buffer.
	 */
	public void initSynthThread(Rectangle roi, int nMinAmp, int nMaxAmp) {
	    thread = new Thread(this, "SynthThread");

            this.roi = roi;
	    outLine = null;
	    wavFile = null;

            /* derive some member variables */
            synth.nTones = roi.width;
            synth.nFreq = roi.height;
            synth.nMinAmp = nMinAmp;
            synth.nMaxAmp = nMaxAmp;
            synth.nFramesPerTone = (int)(synth.nSampleFrequency * synth.fToneDuration);
            synth.nFramesAttack = (int)(synth.nFramesPerTone * synth.fAttackFraction);
            synth.sound = new byte[synth.nFramesPerTone * synth.nFrameSize];
            format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                                     synth.nSampleFrequency,
                                     synth.nSampleSizeBits, 
                                     synth.nChannels, synth.nFrameSize,
                                     synth.nFrameRate, synth.bBigEndian);

            // These arrays are sized by nFreq, so they must come after it is set above.
            synth.initOmega();
            synth.initPhi();
            synth.initAmp();
	}

        public void stopTimer() {
            timer.cancel();
	    timer = null;
            // Passes -1 in place of a column index once output has ended.
            synth.spectrum.setSpectrumLine(-1);
        }

        public void stop() {
            thread.interrupt();
            stopTimer();
            close();

	    System.out.println("In stop");
	}

        public boolean isAlive() {
            return thread.isAlive();
        }

        /**
         * Only clears the flag; run then finishes its current tone, closes the output and stops
         * the timer itself.
         */
        public void interrupt() {
            synth.playContinue = false;
        }

	/**
	 * The line buffer holds nToneBuffer tones, e.g. 8820 * 20 = 176400 bytes. If opening fails,
	 * outLine stays null and tones are still synthesized but not played.
	 */
	public void initOutLine() {
	    /* initialize line */
	    if (!AudioSystem.isLineSupported(info)) {
		System.out.println("Line Error");
	    }
	    try {
		outLine = (SourceDataLine)AudioSystem.getLine(info);
		outLine.open(format, 
			     synth.nFramesPerTone * synth.nFrameSize * synth.nToneBuffer);
		outLine.start();
	    } catch (Exception ex) {
		System.out.println("Line not available");
		outLine = null;
		JOptionPane.showMessageDialog(synth, "Line not available", "RAPP Syntesizer", JOptionPane.ERROR_MESSAGE);
	    }
	}

	/**
	 * Writes a WAV header through AudioSystem.write from a recording line, then reopens the file
	 * for random access. If anything throws, wavFile stays null and the tones are not stored.
	 */
	public void initFileLine(String name) {
	    TargetDataLine targetDataLine = null;
	    AudioInputStream audioInputStream;
	    File file;

	    /* initialize line */
	    if (!AudioSystem.isLineSupported(info)) {
		System.out.println("Line Error");
	    }
	    try {
		targetDataLine = (TargetDataLine)AudioSystem.getLine(info);
		targetDataLine.open(format);

		/* write the WAVE header by writing from a recording line */
		audioInputStream = new AudioInputStream(targetDataLine);
		file = new File(name);
		AudioSystem.write(audioInputStream, 
				  AudioFileFormat.Type.WAVE, file);
		targetDataLine.close();

		/* now re-open for rewriting */
		this.wavFile = new RandomAccessFile(name, "rw");
		// 44 is the length of the canonical PCM WAV header, so tone data starts right after it;
		// wavFileClose patches the size fields later.
		this.wavFile.seek(44);
	    } catch (Exception ex) {
		System.out.println("Troubles opening write line" + 
				   ex);
		ex.printStackTrace();
		if (targetDataLine != null) targetDataLine.close();
		JOptionPane.showMessageDialog(synth, "Troubles opening write line " + ex, "RAPP Syntesizer", JOptionPane.ERROR_MESSAGE);
	    }
	}

	/* synthesize one tone from a spectrum column and output it */
	public void addSpectrum(byte[] spectrum) {
	    int nFreq;
	    int nSample;
	    int nFrame;
	    double fAmp;

	    nFrame = 0;
	    // Scales amplitudes so that all rows at nMaxAmp together reach gain% of 32000. With gain
	    // 50, min 0, max 255 and 100 rows, fAmp = 16000 / 25500 ≈ 0.627, so each full row gives
	    // ≈160 and all 100 sum to 16000.
	    fAmp = (double)synth.nGain * 32000.f / 100.f / 
		((double)(synth.nMaxAmp - synth.nMinAmp) * synth.nFreq);

	    // Recomputed every tone, so base and channel slider changes take effect at the next
	    // column.
	    synth.initOmega();

	    /* get the scaling factors */
	    for(nFreq = 0; nFreq < synth.nFreq; nFreq++) {
		// The byte is read unsigned (0..255), capped at nMaxAmp and offset by nMinAmp, and
		// anything at or below nMinAmp becomes silent. With min 50 and max 200, pixel 230 gives
		// 150 * fAmp and pixel 40 gives 0.
		int nCurAmp = spectrum[nFreq] & 0xff;
		nCurAmp = Math.min(nCurAmp, synth.nMaxAmp);
                int nCurAmpExtracted = (nCurAmp - synth.nMinAmp);
		synth.amp[nFreq] = nCurAmpExtracted > 0 ? (fAmp * nCurAmpExtracted) : 0;
	    }

	    for(nFreq=0; nFreq<synth.nFreq; nFreq++) {
		// Slope that takes a row from ampLast to amp over nFramesAttack frames. If nFramesAttack
		// is 0 the quotient is infinite or NaN, but it goes unused because every sample then takes
		// the full-amplitude branch.
		synth.ampAttack[nFreq] = (synth.amp[nFreq] - synth.ampLast[nFreq]) /
		    synth.nFramesAttack;
	    }

	    for(nSample=0; nSample<synth.nFramesPerTone; nSample++) {
		double fFrame = 0;

		// After the attack each row plays at amp; during the attack the ramp ampLast + slope * n
		// reaches amp at n = nFramesAttack.
		if (nSample >= synth.nFramesAttack) {
		    for(nFreq=0; nFreq<synth.nFreq; nFreq++) {
			fFrame += synth.amp[nFreq] * Math.sin(synth.omega[nFreq]*nSample + 
							      synth.phi[nFreq]);
		    }
		} else {
		    for(nFreq=0; nFreq<synth.nFreq; nFreq++) {
			/* ramp linearly from the last amplitude during the attack */
			fFrame += (synth.ampLast[nFreq] + 
				   synth.ampAttack[nFreq] * nSample) * 
			    Math.sin(synth.omega[nFreq]*nSample + synth.phi[nFreq]);
			
		    }
		}

                /* clip the result */
                int nFrameShort = fFrame < Short.MAX_VALUE ? (int)fFrame : Short.MAX_VALUE;
		// Little-endian 16-bit sample, low byte first, with the same value written to left and
		// right: 1000 = 0x03E8 becomes E8 03 E8 03.
		synth.sound[nFrame + 0] = (byte)(nFrameShort        & 0xff);
		synth.sound[nFrame + 1] = (byte)((nFrameShort >>> 8) & 0xff);
		synth.sound[nFrame + 2] = (byte)( nFrameShort        & 0xff);
		synth.sound[nFrame + 3] = (byte)((nFrameShort >>> 8) & 0xff);

		// Advances by one frame; at the end nFrame equals nFramesPerTone * 4, the length of sound.
		nFrame += 4;
	    }

	    if (outLine!=null) {
		// SourceDataLine.write blocks until buffer space frees up, so playback paces this thread.
		outLine.write(synth.sound, 0, nFrame);
	    }		

	    if (wavFile!=null) {
		try {
		    // Appends at the file pointer, which starts after the header and advances by one tone
		    // per call.
		    wavFile.write(synth.sound, 0, nFrame);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }		

	    for(nFreq=0; nFreq<synth.nFreq; nFreq++) {
		// Moves the phase forward by one tone's worth of samples so that sample 0 of the next tone
		// continues the sine. At 440 Hz omega ≈ 0.1254, so 2205 frames add ≈276.5 rad.
		synth.phi[nFreq] = synth.omega[nFreq] * synth.nFramesPerTone + 
		    synth.phi[nFreq];
	    }

	    /* save last amplitudes */
	    for(nFreq=0; nFreq<synth.nFreq; nFreq++) {
		// The next tone's attack starts from these values.
		synth.ampLast[nFreq] = synth.amp[nFreq];
	    }
	}

	public void outLineClose() {
	    // drain waits for queued audio to finish playing, so the end of the sound is not cut off.
	    outLine.drain();
	    outLine.stop();
	    outLine.close();
	    outLine = null;
	}

	/**
	 * Patches the RIFF sizes little-endian: ChunkSize = length − 8 at offset 4 and data size =
	 * length − 44 at offset 40. Ten tones of 8820 bytes give length 88244, so the fields become
	 * 88236 and 88200.
	 */
	public void wavFileClose() {
	    try {
		int nSubChunk2Size;
		int nChunkSize;
		int nCurIndex;

		nCurIndex = (int)wavFile.length();
		nChunkSize = nCurIndex - 8;
		nSubChunk2Size = nCurIndex - 44;

                /* write the chunk sizes into the header */
                wavFile.seek(4);
		writeLSBInt(wavFile, nChunkSize);
                wavFile.seek(40);
                writeLSBInt(wavFile, nSubChunk2Size);
		

		wavFile.close();
		wavFile = null;
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	/**
	 * Closes whichever outputs are open; each close method nulls its field, so a second call does
	 * nothing.
	 */
	public void close() {
	    if (wavFile != null) {
		wavFileClose();
	    }
	    if (outLine != null) {
		outLineClose();
	    }
	}

	/**
	 * Index of the tone being output: for a file, bytes written divided by bytes per tone; for a
	 * line, frames already played divided by frames per tone (6615 / 2205 = 3). The line therefore
	 * tracks what is heard rather than what is queued.
	 */
	public int getPlayingSpectrum() {
	    int nCurSpectrum = 0;
	    // A local copy means the null check and the call use the same object even if close clears
	    // the field meanwhile.
	    SourceDataLine outLine = this.outLine;

	    /* index of the current tone, derived from the output position */
	    if (wavFile!=null) {
		try {
		    nCurSpectrum = (int)(wavFile.getFilePointer()/ (synth.nFramesPerTone * synth.nFrameSize));
		} catch (Exception e) {
		    System.out.println("Problem in writing file" + e);
		}
	    }
	    
	    if (outLine!=null) {
		nCurSpectrum = outLine.getFramePosition() / synth.nFramesPerTone;
	    }
	    return nCurSpectrum;
	}

	/**
	 * Synthesizes one tone per column from roi.x, taking roi.height rows starting at roi.y, until
	 * the region ends or playContinue is cleared.
	 */
	public void run(){
	    int nCurTone;
	    byte[] spectrum;

	    System.out.println("start run");

	    nCurTone = 0;
            synth.playContinue = true;
	    while ((nCurTone < roi.width) && synth.playContinue) {
		spectrum = synth.spectrum.getSpectrum(roi.x + nCurTone, roi.y, roi.height);
		this.addSpectrum(spectrum);
		nCurTone++;
	    }
	    // Closing drains the line or patches the WAV sizes before the highlight is reset.
	    close();
	    this.stopTimer();
	    System.out.println("End of start");
	}

	/**
	 * Writes the int low byte first, as WAV requires; RandomAccessFile.writeInt would write it
	 * big-endian.
	 */
	public void writeLSBInt(RandomAccessFile out, int nChunkSize)
	{
	    byte byte1;
	    byte byte2;
	    byte byte3;
	    byte byte4;

	    byte4 = (byte)((nChunkSize >> 24) & 0xff);
	    byte3 = (byte)((nChunkSize >> 16) & 0xff);
	    byte2 = (byte)((nChunkSize >> 8) & 0xff);
	    byte1 = (byte)(nChunkSize & 0xff);

	    try {
		out.writeByte(byte1);
		out.writeByte(byte2);
		out.writeByte(byte3);
		out.writeByte(byte4);		
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	}

        /**
         * Runs on the Timer thread and maps the output position to an image column.
         */
        static class updateSpectrumLine extends TimerTask {
	    private final SynthThread thread;

	    updateSpectrumLine(SynthThread thread) {
		this.thread = thread;
	    }

	    public void run() {
		thread.synth.spectrum.setSpectrumLine(thread.roi.x + thread.getPlayingSpectrum());
	    }
	}
    }

    /**
     * Builds the settings dialog hidden; openDialog shows it.
     */
    public Synth() {
	/* setup the stuff that you actually view */
	setTitle("RAPP Syntesizer");
	/* put stuff into a vertical box */
	JLabel lToneDuration = new JLabel("Tone Duration = ");
	JLabel lmsDuration = new JLabel("ms");
	final JLabel lToneDuration_value = new JLabel(Integer.toString((int)(fToneDuration*1000)));
	jToneDuration = new JSlider(JSlider.HORIZONTAL,
				    0, 1000, (int)(fToneDuration * 1000));
	jToneDuration.setMajorTickSpacing(200);
	jToneDuration.setMinorTickSpacing(50);
	jToneDuration.setPaintTicks(true);
	jToneDuration.setPaintLabels(true);
	jToneDuration.setSize(100, 10);
	jToneDuration.setBorder(BorderFactory.createEmptyBorder(0,0,3,0));
	jToneDuration.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
		    int nToneDuration = jToneDuration.getValue();
		    // 0 ms is treated as 1 ms, so there are still 22 frames per tone.
		    nToneDuration = (nToneDuration==0 ? 1 : nToneDuration);
		    fToneDuration = nToneDuration / 1000.;
		    lToneDuration_value.setText(Integer.toString(nToneDuration));
		    lToneDuration_value.validate();
		}
	    });
	Container cToneDuration = new JPanel();
	cToneDuration.setLayout(new BoxLayout(cToneDuration, BoxLayout.X_AXIS));
	cToneDuration.add(lToneDuration);
	cToneDuration.add(lToneDuration_value);
	cToneDuration.add(lmsDuration);
	JPanel cToneDurationValue = new JPanel();
	cToneDurationValue.setAlignmentX(.5f);
	cToneDurationValue.setLayout(new BoxLayout(cToneDurationValue, BoxLayout.Y_AXIS));
	cToneDurationValue.add(cToneDuration);
	cToneDurationValue.add(jToneDuration);

	JLabel lAttackFraction = new JLabel("Attack = ");
	final JLabel lAttackFraction_value = new JLabel(Integer.toString((int)(fAttackFraction*100)));
	JLabel lPercentAttack = new JLabel("%");
	jAttackFraction = new JSlider(JSlider.HORIZONTAL,
				      0, 100, (int)(fAttackFraction * 100));
	jAttackFraction.setMajorTickSpacing(20);
	jAttackFraction.setMinorTickSpacing(5);
	jAttackFraction.setPaintTicks(true);
	jAttackFraction.setPaintLabels(true);
	jAttackFraction.setSize(100, 10);
	jAttackFraction.setBorder(BorderFactory.createEmptyBorder(0,0,3,0));
	jAttackFraction.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
		    int nAttackFraction = jAttackFraction.getValue();
		    // 0% is treated as 1%, so the attack fraction is never zero.
		    nAttackFraction = (nAttackFraction==0 ? 1 : nAttackFraction);
		    fAttackFraction = nAttackFraction / 100.;
		    lAttackFraction_value.setText(Integer.toString(nAttackFraction));
		    lAttackFraction_value.validate();
		}
	    });
	JPanel cAttackFraction = new JPanel();
	cAttackFraction.setAlignmentX(.5f);
	cAttackFraction.setLayout(new BoxLayout(cAttackFraction, BoxLayout.X_AXIS));
	cAttackFraction.add(lAttackFraction);
	cAttackFraction.add(lAttackFraction_value);
	cAttackFraction.add(lPercentAttack);
	JPanel cAttackFractionValue = new JPanel();
	cAttackFractionValue.setAlignmentX(.5f);
	cAttackFractionValue.setLayout(new BoxLayout(cAttackFractionValue, BoxLayout.Y_AXIS));
	cAttackFractionValue.add(cAttackFraction);
	cAttackFractionValue.add(jAttackFraction);

	JLabel lAChannel = new JLabel("A is on channel ");
	final JLabel lAChannel_value = new JLabel(Integer.toString(nAChannel));
	// Shifts which row sounds at 440 Hz, from 20 rows below to 20 above.
	jAChannel = new JSlider(JSlider.HORIZONTAL,
				-20, 20, nAChannel);
	jAChannel.setMajorTickSpacing(10);
	jAChannel.setMinorTickSpacing(2);
	jAChannel.setPaintTicks(true);
	jAChannel.setPaintLabels(true);
	jAChannel.setSize(100, 10);
	jAChannel.setBorder(BorderFactory.createEmptyBorder(0,0,3,0));
	jAChannel.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
		    nAChannel = jAChannel.getValue();
		    lAChannel_value.setText(Integer.toString(nAChannel));
		}
	    });
	JPanel cAChannel = new JPanel();
	cAChannel.setLayout(new BoxLayout(cAChannel, BoxLayout.X_AXIS));
	cAChannel.add(lAChannel);
	cAChannel.add(lAChannel_value);
	JPanel cAChannelValue = new JPanel();
	cAChannelValue.setLayout(new BoxLayout(cAChannelValue, BoxLayout.Y_AXIS));
	cAChannelValue.add(cAChannel);
	cAChannelValue.add(jAChannel);

	JLabel lBase = new JLabel("Frequency Base = ");
	final JLabel lBase_value = new JLabel(Integer.toString(nBase));
	jBase = new JSlider(JSlider.HORIZONTAL,
				0, 20, nBase);
	jBase.setMajorTickSpacing(5);
	jBase.setMinorTickSpacing(1);
	jBase.setPaintTicks(true);
	jBase.setPaintLabels(true);
	jBase.setSize(100, 10);
	jBase.setBorder(BorderFactory.createEmptyBorder(0,0,3,0));
	jBase.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
		    nBase = jBase.getValue();
		    // 0 is treated as 1 because initFreq divides by nBase.
		    nBase = (nBase==0 ? 1 : nBase);
		    lBase_value.setText(Integer.toString(nBase));
		    lBase_value.validate();
		}
	    });
	JPanel cBase = new JPanel();
	cBase.setLayout(new BoxLayout(cBase, BoxLayout.X_AXIS));
	cBase.add(lBase);
	cBase.add(lBase_value);
	Container cBaseValue = new JPanel();
	cBaseValue.setLayout(new BoxLayout(cBaseValue, BoxLayout.Y_AXIS));
	cBaseValue.add(cBase);
	cBaseValue.add(jBase);

	JLabel lGain = new JLabel("Gain = ");
	final JLabel lGain_value = new JLabel(Integer.toString(nGain));
	JLabel lPercentSign = new JLabel("%");
	jGain = new JSlider(JSlider.HORIZONTAL,
			    0, 100, nGain);
	jGain.setMajorTickSpacing(20);
	jGain.setMinorTickSpacing(5);
	jGain.setPaintTicks(true);
	jGain.setPaintLabels(true);
	jGain.setSize(100, 10);
	jGain.setBorder(BorderFactory.createEmptyBorder(0,0,3,0));
	jGain.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
		    nGain = jGain.getValue();
		    lGain_value.setText(Integer.toString(nGain));
		    lGain_value.validate();
		}
	    });
	Container cGain = new JPanel();
	cGain.setLayout(new BoxLayout(cGain, BoxLayout.X_AXIS));
	cGain.add(lGain);
	cGain.add(lGain_value);
	cGain.add(lPercentSign);
	Container cGainValue = new JPanel();
	cGainValue.setLayout(new BoxLayout(cGainValue, BoxLayout.Y_AXIS));
	cGainValue.add(cGain);
	cGainValue.add(jGain);

	/* add the play button */
	AbstractButton pButton = new JButton("Play");
	pButton.addActionListener( new ActionListener() {
		public void actionPerformed( ActionEvent e ){ 
                    // Every button does nothing until setSpectrum has been called; Play and Save
                    // also refuse while a run is still alive.
                    if (spectrum == null) {
                        return;
                    }

                    if ((synthThread != null) && synthThread.isAlive()) {
                        return;
                    }

		    play();
		} 
	    } ); 
	/* add the save button */
	AbstractButton sButton = new JButton("Save");
	sButton.addActionListener( new ActionListener() {
		public void actionPerformed( ActionEvent e ){ 
                    if (spectrum == null) {
                        return;
                    }

                    if ((synthThread != null) && synthThread.isAlive()) {
                        return;
                    }

                    FileDialog fd = new FileDialog(Synth.this, "Save Audio File ...", FileDialog.SAVE);
                    // The dialog is modal, and a null file name means it was cancelled.
                    fd.show();
                    if (fd.getFile() == null) {
                        return;
                    }
                    String strFileName = fd.getDirectory() + fd.getFile();
		    save(strFileName);
                    spectrumFileName = strFileName;
		} 
	    } ); 
	/* add the stop button */
	AbstractButton stButton = new JButton("Stop");
	stButton.addActionListener( new ActionListener() {
		public void actionPerformed( ActionEvent e ){ 
                    if (spectrum == null) {
                        return;
                    }

                    // Waits on the event thread until run returns, which happens after the current
                    // tone and, for playback, the drain in close.
                    if (synthThread != null) {
			synthThread.interrupt();
			while (synthThread.isAlive()){}
                    }
		} 
	    } ); 
	/* add the close button */
	JButton cButton = new JButton("Close");
	cButton.addActionListener( new ActionListener() {
		public void actionPerformed( ActionEvent e ){ 
                    if (spectrum == null) {
                        return;
                    }
		    // Only hides the frame; a run in progress keeps going.
		    setVisible(false);
		} 
	    } ); 
	/* and add all the buttons */
	Container cButtons = new JPanel();
	cButtons.setLayout(new BoxLayout(cButtons, BoxLayout.X_AXIS));
	cButtons.add(pButton);
	cButtons.add(sButton);
	cButtons.add(stButton);
	cButtons.add(cButton);
	
	/* and finaly add the whole panel */
	Container contentPane = new JPanel(); 
	contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
	contentPane.add(cToneDurationValue);
	contentPane.add(cAttackFractionValue);
	contentPane.add(cAChannelValue);
	contentPane.add(cBaseValue);
	contentPane.add(cGainValue);
	contentPane.add(cButtons);
	setContentPane(contentPane);
	pack();
	setVisible(false);
	addWindowListener(new WindowAdapter() { 
		public void windowClosing(WindowEvent e) { 
		    setVisible(false);
		} 
	    });
    }

    public void setSpectrum(JCSpectrum spectrum) {
	this.spectrum = spectrum;
    }

    public void openDialog(){
	setVisible(true);
    }

    /**
     * Frequency in Hz per row: 440 * 2^((i − nAChannel) / nBase). With base 7 and channel 0, row 0
     * is 440 Hz and row 7 is 880 Hz.
     */
    public double[] initFreq() {
	int i;
	double fFactor;
	double fF0;
        double[] omega;

	fFactor = this.nBase;
	fF0 = 440;

        /* allocate the result array */
        omega = new double[this.nFreq];

	for(i=0; i<this.nFreq; i++){
	    omega[i] = fF0 * Math.exp(Math.log(2) * (i - this.nAChannel)/fFactor);
	}
	
	return omega;
    }

    /**
     * Starts row i at i radians, so the partials do not all begin at the same phase.
     */
    public void initPhi() {
	int i;

        this.phi = new double[this.nFreq];
	for(i=0; i<this.nFreq; i++){
	    this.phi[i] = i;
	}	
    }

    /**
     * Zeroes all three arrays, so the first tone's attack ramps up from silence.
     */
    public void initAmp() {
	int i;

        this.amp = new double[this.nFreq];
        this.ampLast = new double[this.nFreq];
        this.ampAttack = new double[this.nFreq];
	for(i=0; i<this.nFreq; i++){
	    this.amp[i] = 0.0;
	    this.ampLast[i] = 0.0;
	    this.ampAttack[i] = 0.0;
	}	
    }

    /**
     * Converts Hz to radians per sample: 440 * 2π / 22050 ≈ 0.1254.
     */
    public void initOmega() {
	double fSampleFreq = this.nSampleFrequency;
	int i;

        this.omega = this.initFreq();

	/* convert frequencies to radians per sample */
	for(i=0; i<this.nFreq; i++){
	    this.omega[i] = this.omega[i] * 2 * Math.PI /  fSampleFreq;
	}
	
    }

    /* perform save action */
    public void save(String strFileName)
    {
	Rectangle roi;
        int nMinAmp;
        int nMaxAmp;

        if (this.spectrum == null) {
            return;
        }

        /* derive values from spectrum */
        roi = this.spectrum.getRoi();
        // A negative roi.y ends the save without starting a thread.
        if (roi.y < 0) {
            return;
        }
	nMinAmp = this.spectrum.getMinColorValue();
	nMaxAmp = this.spectrum.getMaxColorValue();

        // The constructor starts the thread and timer itself; the reference lets the buttons check
        // isAlive.
        synthThread = new SynthThread(this, roi, nMinAmp, nMaxAmp, strFileName);
    }

    /**
     * Same as save, but plays through an audio line instead of writing a file.
     */
    public void play()
    {
	Rectangle roi;
        int nMinAmp;
        int nMaxAmp;

        if (this.spectrum == null) {
            return;
        }

        /* derive values from spectrum */
        roi = this.spectrum.getRoi();
        if (roi.y < 0) {
            return;
        }
	nMinAmp = this.spectrum.getMinColorValue();
	nMaxAmp = this.spectrum.getMaxColorValue();

        synthThread = new SynthThread(this, roi, nMinAmp, nMaxAmp);
    }
}
