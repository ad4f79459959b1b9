/*
 * Turns a rectangular region of a spectrum image into stereo 16-bit PCM sound, either played
 * through an audio output line or written to a WAV file. play and save read the region and colour
 * limits from the JCSpectrum and construct a SynthThread, which starts itself. For each column,
 * run hands that column's bytes to addSpectrum, which maps them to amplitudes in frequency bins
 * chosen by initFreq and initOmega, transforms them with Fft and writes the resulting tone. A
 * Timer keeps the spectrum's marker on the column being heard. The thread reads the outer class's
 * fields, so slider changes take effect on the next column.
 */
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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Synth_fft extends JFrame{

/**
 * Producer thread for one play or save. It shares all buffers and parameters with the enclosing
 * frame, so only one instance should be running at a time, which the button handlers check with
 * isAlive.
 */
public class SynthThread implements Runnable {

    /**************************************************************************
     *                         Instance fields                                *
     **************************************************************************/

    Thread                t;
    SourceDataLine        outLine;
    RandomAccessFile      wavFile;
    AudioFormat           format;
    Rectangle             roi;
    DataLine.Info         info;
    Timer                 timer;

    /**************************************************************************
     *                        Setup for SynthThread                           *
     **************************************************************************/

    public SynthThread(Rectangle roi, int nMinAmp, int nMaxAmp) {

       // Must run before DataLine.Info is built, because it creates the format and the Thread that
       // is started below.
       initSynthThread( roi, nMinAmp, nMaxAmp);                                                       //   calls initSynthThread which is where most of the calculations are done
                                                                                                      //   which determine the pattern of sound generated, using the format of the audio generated
       info = new DataLine.Info(SourceDataLine.class, format);

       initOutLine();                                              //   called to hook up the "line" (tie it to the sound card) to the program so that
                                                                   //   it can be opened and written to
       timer = new Timer();
       // The marker period is half a tone: 2048/11025 ≈ 0.186 s, times 500 gives 92 ms.
       timer.schedule(new updateSpectrumLine(this), 0, (long)(fToneDuration*500) );

       // Started last so run sees the line, timer and every array already set up.
       t.start();                                                  //   the thread starts
    }


    public SynthThread(Rectangle roi, int nMinAmp, int nMaxAmp, String fileName) {//    same as above but setup for writing to a file

       initSynthThread( roi, nMinAmp, nMaxAmp);

       // A capture-line Info here, used only to create the WAVE file and its header in
       // initFileLine.
       info = new DataLine.Info(TargetDataLine.class, format);

       initFileLine( fileName);

       timer = new Timer();
       // The file is written faster than real time, so the marker is refreshed more often: 0.186 ×
       // 200 gives 37 ms.
       timer.schedule(new updateSpectrumLine(this), 0,(long)(fToneDuration*200));

       t.start();

    }

    public void initSynthThread(Rectangle roi, int nMinAmp, int nMaxAmp) {
       t = new Thread(this, "SynthThread");
       this.roi     = roi;
       outLine  = null;
       wavFile = null;

       // Each column of the region becomes one tone, and each row one frequency.
       nTones    = roi.width;
       nFreq  = roi.height;
       Synth_fft.this.nMinAmp = nMinAmp;
       Synth_fft.this.nMaxAmp = nMaxAmp;

       // One tone is 2048 frames, which is also the FFT length, so it must stay a power of two for
       // the transform.
       nFramesPerTone = 2048;        // buffer size
       nFramesAttack  = (int)(nFramesPerTone*fAttackFraction);  // length of attack phase

       // Default bBigEndian is false, which matches the low-byte-first order that addSpectrum
       // writes.
       format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                                        nSampleFrequency,
                                        nSampleSizeBits,
                                        nChannels,
                                        nFrameSize,
                                        nFrameRate,
                                        bBigEndian);

       nSamples     = nFramesPerTone;
       fToneDuration      = nSamples/(double)nSampleFrequency;

       // Four bytes per frame: a 16-bit left sample and a 16-bit right sample.
       sound       = new byte [ 2*2*nSamples ];                 //   two channels of 16 bit samples
       ar          = new float[ nSamples ];
       ai          = new float[ nSamples ];
       arLast      = new float[ nSamples ];

       amp         = new double[ nFreq ];
       ampLast     = new double[ nFreq ];
       freqInd     = new int[ nFreq ];
       // Needs nSamples and freqInd assigned above, because it fills freqInd from them.
       initOmega();

       randPhase1  = new double[ nFreq ];
       randPhase2  = new double[ nFreq ];

       // Phases are drawn once per thread, so each frequency keeps the same phase in every column.
       // randPhase1 lies in [-1, 1), and randPhase2 is exactly -1 or +1.
       for ( int i=0; i<nFreq; i++ ) {
           randPhase1[ i ] = 2*Math.random()-1;
           randPhase2[ i ] = 2*Math.round( Math.random() )-1;
       }

    }

    /**
     * Passing -1 moves the spectrum's marker off every real column.
     */
    public void stopTimer() {
       timer.cancel();
       timer = null;
       spectrum.setSpectrumLine(-1);
    }

    public void stop() {
       t.interrupt();
       stopTimer();
       close();
    }

    public boolean isAlive() {
     return t.isAlive();
    }

    /**
     * Only clears the flag. run checks it before each column and then still drains the audio
     * already queued, so the thread ends a little later.
     */
    public void interrupt() {
       playContinue = false;
    }

    /**
     * The buffer holds nToneBuffer tones: 2048 × 4 × 20 = 163840 bytes. If the line cannot be
     * opened, outLine stays null and addSpectrum then only computes samples.
     */
    public void initOutLine( ) {

       if ( !AudioSystem.isLineSupported( info ) ) {
         System.out.println("Line Error");

       }

       try {

         outLine = (SourceDataLine) AudioSystem.getLine( info );
         outLine.open( format, nFramesPerTone*nFrameSize*nToneBuffer ); //   opens the line so that sound can be played through it
                                                                    //   format is its sound format which we already determined
                                                                    //   nFramesPerTone*nFrameSize*nToneBuffer is for size of buffer

         outLine.drain();
         outLine.start();
         outLine.drain();

       } catch ( Exception e ) {

         System.out.println("Line not available");
         outLine = null;
         JOptionPane.showMessageDialog( Synth_fft.this, "Line not available", "RAPP Syntesizer", JOptionPane.ERROR_MESSAGE );

       }

    }

    /**
     * AudioSystem.write over the opened capture line creates the file with a WAVE header. The file
     * is then reopened for random access so raw samples can be appended after offset 44, the size
     * of a plain PCM WAVE header.
     */
    public void initFileLine( String fileName ) {

       if ( !AudioSystem.isLineSupported( info ) ) {
         System.out.println("Line Error");

       }

        TargetDataLine line = null;
        try {
            line = (TargetDataLine) AudioSystem.getLine( info );
            line.open( format );

            AudioInputStream stream = new AudioInputStream( line );

            File file = new File( fileName );

            AudioSystem.write( stream, AudioFileFormat.Type.WAVE, file );

            line.close();

            wavFile = new RandomAccessFile( fileName, "rw" );

            // skip the WAVE header
            wavFile.seek(44);

        }
        catch ( Exception e) {
         System.out.println("Troubles opening write line" + e);
         e.printStackTrace();
         if ( line != null ) line.close();
         JOptionPane.showMessageDialog( Synth_fft.this, "Troubles opening write line " + e, "RAPP Syntesizer", JOptionPane.ERROR_MESSAGE );
        }
    }

    public void addSpectrum( byte [] spectrum) {

        double alpha;
        double a;
        int n1;
        int ampI;

        // Scale from byte steps to sample units, spread over all rows. With gain 50 and 100 rows:
        // 50 × 32000 / 1000 = 1600 per step.
        alpha = nGain*32000.0/(10.0*nFreq);

        // Rebuilt on every column so that moving the base or A-channel slider changes pitch
        // mid-play.
        initOmega();

        nMinAmp = Synth_fft.this.spectrum.getMinColorValue();
        nMaxAmp = Synth_fft.this.spectrum.getMaxColorValue();

        for ( int k=0; k<nFreq; k++ ) {

            // Clamp to the maximum colour value, then measure from the minimum. With min 20 and
            // max 200, a byte of 240 becomes 200, giving a = 180; a byte at or below 20 gives
            // silence.
            if ( (ampI = (spectrum[ k ] & 0xff) ) > nMaxAmp ) ampI = nMaxAmp;

            if ( (a = ampI - nMinAmp) > 0 ) {

                amp[ k ] = alpha*a;

            } else {

                amp[ k ] = 0;
            }

        }

        // The FFT works in place, so the previous tone's output must be cleared before new bins
        // are placed.
        for ( int i=0; i<nSamples; i++ ) ai[ i ] = ar[ i ] = 0.0f;

        for ( int k=0; k<nFreq; k++ ) {

            // ai = amp × r1 and ar = ±√(amp² − ai²), so each bin has magnitude amp and a random
            // phase. Rows that map to the same bin overwrite each other, and the last one wins.
            ai[ freqInd[ k ] ] = (float)(amp[ k ]*randPhase1[ k ]);

            ar[ freqInd[ k ] ] = (float)(randPhase2[ k ]*Math.sqrt( amp[ k ]*
                                                              amp[ k ] -
                                                              ( ai[ freqInd[ k ] ] *
                                                                ai[ freqInd[ k ] ] )
                                                            )
                                         );
                                      }

        // In-place transform of all 2048 points; afterwards ar holds the time-domain tone.
        Fft.complexToComplex( 1, nSamples, ar, ai );

        float fScale = 0.1f;

        // The ramp covers 204 of the 2048 samples.
        n1 = nSamples / 10 ;

        float fFactor;

        int nSound;

        // fade in over the first tenth and add the faded-out tail of the previous tone
        for ( int i=0; i<nSamples; i++ ) {

            // Linear ramp: at i = 102 the factor is 0.5. The part the ramp removes from this
            // tone's opening is kept in arLast and added to the opening of the next tone. From i =
            // 204 onward arLast holds zero.
            fFactor = i<n1 ? (float)i/(float)n1 : 1.0f;
            nSound = (int)( fScale*ar[ i ]*fFactor + arLast[ i ]);
            // Low byte first. The same value goes to both channels, so the output is mono in a
            // stereo frame.
            sound[ 4*i+0 ] = (byte)( nSound       & 0xff );
            sound[ 4*i+1 ] = (byte)( nSound >>> 8 & 0xff );
            sound[ 4*i+2 ] = (byte)( nSound       & 0xff );
            sound[ 4*i+3 ] = (byte)( nSound >>> 8 & 0xff );
            arLast [ i ] = (float)( fScale*ar[ i ]*(1-fFactor) );

        }

        // SourceDataLine.write blocks until all bytes are queued. run's wait loop tries to ensure
        // there is room first.
        if ( outLine != null ) outLine.write( sound, 0, 4*nSamples );

        if ( (wavFile != null) )

          try {
            wavFile.write( sound, 0, 4*nSamples );

          } catch (Exception e) {
            e.printStackTrace();

          }

        for ( int k=0; k<nFreq; k++ ) ampLast[ k ] = amp[ k ];

    }

    public void outLineClose() {

        outLine.drain();
        outLine.stop();
        outLine.close();
        outLine = null;

    }

    /**
     * Patches the two size fields that were unknown when the header was written, both low-byte
     * first. RIFF size is the file length minus 8, and data size is the length minus 44. Ten tones
     * give 81920 data bytes, an 81964-byte file, and a RIFF size of 81956.
     */
    public void wavFileClose() {

        try {

          long nFilePointer    = wavFile.length();
          long nDataChunkSize  = nFilePointer-44;

          wavFile.seek(4);
          writeLSBInt(wavFile, (int)nFilePointer-8 );

          wavFile.seek(40);

          writeLSBInt( wavFile, (int)nDataChunkSize );

          wavFile.close();
          wavFile = null;

        } catch (Exception e) {e.printStackTrace();}

    }

    /**
     * Closes whichever sink this thread opened. Only one of wavFile and outLine is set up by each
     * constructor.
     */
    public void close() {

       if ( wavFile != null ) wavFileClose();

       if ( outLine != null ) outLineClose();

    }

    /**
     * Returns the 1-based index of the column currently heard or written. For a line, a frame
     * position of 5000 gives 5000/2048 = 2, so 3. For a file, the pointer is divided by 8192 bytes
     * per tone. With neither sink it returns 1.
     */
    public int getPlayingSpectrum() {

       int pos = 0;
       // Local copy, because the timer thread calls this while run may set outLine to null in
       // close.
       SourceDataLine outLine = this.outLine;

       if ( wavFile != null )

          try {

             pos = (int)(wavFile.getFilePointer() / ( nFramesPerTone * nFrameSize ));

          } catch (Exception e) {

            System.out.println("Problem in writing file" + e);

          }

       if ( outLine != null ) pos = outLine.getFramePosition()/nFramesPerTone ;

       pos++;

       return pos;

    }

    public void run() {

        int bufSize;


        playContinue = true;

        // One column per tone, left to right, stopping early once interrupt clears playContinue.
        for ( int k=0; k<roi.width && playContinue; k++) {

            spectrum.setSpectrumLine( roi.x + getPlayingSpectrum() );

            addSpectrum( spectrum.getSpectrum( roi.x + k , roi.y, roi.height ));

            if ( outLine != null)  while ( true ) {

                 // The number of bytes still queued in the line.
                 bufSize = outLine.getBufferSize() - outLine.available();

                 // Continues only when at most 32 × 2048 = 65536 bytes (8 tones) are queued and a
                 // whole 8192-byte tone fits. This keeps the marker near what is heard instead of
                 // filling all 20 tones.
                 if ( bufSize <= 32*nSamples  && outLine.available() >= 4*nSamples ) break;

                 else try {Thread.sleep(0,500);} catch (Exception e) {}
            }




        }

        // Waits until the line's buffer is empty, moving the marker about every millisecond, so
        // close does not cut off queued sound.
        if ( outLine  != null ) while ( outLine.available() != outLine.getBufferSize() ) {

          spectrum.setSpectrumLine( roi.x + getPlayingSpectrum() );

          try {Thread.sleep(1);} catch (Exception e) { }

        }

        // Closing first finalizes the WAV sizes or drains the line; only then is the marker
        // cleared.
        close();
        stopTimer();

    }

    /**
     * Writes the int low byte first, as WAVE requires. 0x00014024 is written as 24 40 01 00.
     */
    public void writeLSBInt( RandomAccessFile file, int i ) {

        byte b  = (byte)( i >> 24 & 0xff );
        byte b1 = (byte)( i >> 16 & 0xff );
        byte b2 = (byte)( i >> 8  & 0xff );
        byte b3 = (byte)( i       & 0xff );

        try {

          file.writeByte( b3 );
          file.writeByte( b2 );
          file.writeByte( b1 );
          file.writeByte( b );

        } catch (Exception e) {e.printStackTrace();}

    }

    /**
     * Timer task that moves the marker to the thread's region x plus the current playing index.
     */
    class updateSpectrumLine extends TimerTask {

      private final SynthThread t;

      updateSpectrumLine( SynthThread t) {
        this.t = t;
      }

      public void run() {
       Synth_fft.this.spectrum.setSpectrumLine(t.roi.x+t.getPlayingSpectrum());
      }

    }

  }

  /**
   * Drops the spectrum reference so the buttons and play/save return early afterwards.
   */
  public void finalize() {

    spectrum = null;

  }

  /*************************************
  *         Constructor               *
  *************************************/

  public Synth_fft() {

    // Defaults. nFrameRate copies nSampleFrequency, whose initializer has already run by this
    // point.
    nToneDuration   = 4;
    fAttackFraction = 0.1f;
    nSampleSizeBits = 16;
    nChannels       = 2;
    nFrameSize      = 4;
    nFrameRate      = nSampleFrequency;
    nGain           = 50;
    nToneBuffer     = 20;
    nBase           = 7;
    nAChannel       = 0;

    // create user interface

    setTitle("RAPP Syntesizer");

    // create the components of the row for A channel
    JLabel aChannelLabel = new JLabel("A is on channel ");
    final JLabel lAChannel_value = new JLabel(Integer.toString(nAChannel));
    // Shifts which row is 440 Hz: row nAChannel gets 440 Hz in initFreq.
    jAChannel = new JSlider(SwingConstants.HORIZONTAL, -20, 20, nAChannel); // range -20 to 20
    jAChannel.setMajorTickSpacing(10);
    jAChannel.setMinorTickSpacing(2);
    jAChannel.setPaintTicks(true);
    jAChannel.setPaintLabels(true);
    jAChannel.setSize(100,10);
    jAChannel.setBorder(BorderFactory.createEmptyBorder(0,0,3,0));
    jAChannel.addChangeListener(new ChangeListener(){ // this is what actually changes the value when the slider is moved
      public void stateChanged(ChangeEvent e){
        nAChannel = jAChannel.getValue();
        lAChannel_value.setText(Integer.toString(nAChannel));
      }
    });

    // put the components together
    JPanel r1 = new JPanel(); // r1 is the label row of this panel
    r1.setLayout(new BoxLayout(r1, BoxLayout.X_AXIS)); // BoxLayout helps with alignment
    r1.add(aChannelLabel);
    r1.add(lAChannel_value);
    JPanel aChannelPanel = new JPanel();
    aChannelPanel.setLayout(new BoxLayout(aChannelPanel, BoxLayout.Y_AXIS)); // label row above the slider
    aChannelPanel.add(r1);
    aChannelPanel.add(jAChannel);

    //creates the components of the row for what the base is
    JLabel baseLabel = new JLabel("Frequency Base = ");
    final JLabel lBase_value = new JLabel(Integer.toString(nBase));
    // Number of rows per octave used by initFreq.
    jBase = new JSlider(SwingConstants.HORIZONTAL, 0, 20, nBase);
    jBase.setMajorTickSpacing(5);
    jBase.setMinorTickSpacing(1);
    jBase.setPaintTicks(true);
    jBase.setPaintLabels(true);
    jBase.setSize(100,10);
    jBase.setBorder(BorderFactory.createEmptyBorder(0,0,3,0));
    jBase.addChangeListener(new ChangeListener(){
      public void stateChanged(ChangeEvent e){
        // A base of 0 would divide by zero in initFreq, so it is raised to 1. The label then shows
        // 1 while the slider sits at 0.
        nBase = jBase.getValue();
        //if I want the actual BASE value to be one more than the slider, do that here
        if(nBase == 0)
            nBase = 1;

        lBase_value.setText(Integer.toString(nBase));
        lBase_value.validate();
      }
    });

    //put the components together
    JPanel r2 = new JPanel();
    r2.setLayout(new BoxLayout(r2, BoxLayout.X_AXIS)); //Boxlayout is the way to keep things better aligned
    r2.add(baseLabel);
    r2.add(lBase_value);
    JPanel basePanel = new JPanel();
    basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.Y_AXIS));
    basePanel.add(r2);
    basePanel.add(jBase);


    //create the components of the row for the gain
    JLabel gainLabel = new JLabel("Gain = ");
    final JLabel lGain_value = new JLabel(Integer.toString(nGain));
    JLabel percentLabel = new JLabel("%");
    // Percentage fed to alpha in addSpectrum. A value of 0 makes every amplitude zero.
    jGain = new JSlider(SwingConstants.HORIZONTAL, 0, 100, nGain);
    jGain.setMajorTickSpacing(20);
    jGain.setMinorTickSpacing(5);
    jGain.setPaintTicks(true);
    jGain.setPaintLabels(true);
    jGain.setSize(100,10);
    jGain.setBorder(BorderFactory.createEmptyBorder(0,0,3,0));
    jGain.addChangeListener(new ChangeListener(){
      public void stateChanged(ChangeEvent e){
        nGain = jGain.getValue();
        lGain_value.setText(Integer.toString(nGain));
        lGain_value.validate();
      }
    });

    //put together the components
    JPanel r3 = new JPanel();
    r3.setLayout(new BoxLayout(r3, BoxLayout.X_AXIS));
    r3.add(gainLabel);
    r3.add(lGain_value);
    r3.add(percentLabel);
    JPanel gainPanel = new JPanel();
    gainPanel.setLayout(new BoxLayout(gainPanel, BoxLayout.Y_AXIS));
    gainPanel.add(r3);
    gainPanel.add(jGain);

    //create buttons at the bottom
    AbstractButton playButton = new JButton("Play");
    // Does nothing while a previous thread is still alive, because all threads share the same
    // buffers.
    playButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

       // test if spectrum init

        if ( spectrum == null ) return;
       // test if spectrum is already playing

        if ( synthThread != null ) {
          if (synthThread.isAlive()) return;
        }

        play();

      }

    });
    AbstractButton saveButton = new JButton("Save");
    saveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        // test if spectrum init
        if ( spectrum == null ) return;

        // test if spectrum is already playing, if so get out
        if ( synthThread != null ) {
          if (synthThread.isAlive()) return;
        }

        // Modal dialog; getFile returns null when the user cancels.
        FileDialog fd = new FileDialog(Synth_fft.this,"Save Audio File ...", FileDialog.SAVE);
        fd.show();
        if ( fd.getFile() == null ) return;
        String fileName = fd.getDirectory() + fd.getFile();
        save( fileName );
        spectrumFileName = fileName;

      }

    });
    AbstractButton stopButton = new JButton("Stop");
    stopButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

       // test if spectrum initialized
        if ( spectrum == null ) return;

       // stop the running spectrum and wait for it to end
        if ( synthThread != null ) {

          // Sets the stop flag, then spins until run has drained its queued audio and closed.
          synthThread.interrupt();
          while ( synthThread.isAlive() ) {}

        }
      }

    }); // end of addactionlistner

    JButton closeButton = new JButton("Close");
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

// test if spectrum initialized

        if ( spectrum == null ) return;
// stop the running spectrum and wait for it to end
        if ( synthThread != null ) {
          synthThread.interrupt();
          while ( synthThread.isAlive() ) {}
        }

// close the window but don't quit the application
        hide();

      }

    });
    // put together the buttons to display (left to right)
    JPanel buttonLeftToRight = new JPanel();
    buttonLeftToRight.setLayout(new BoxLayout(buttonLeftToRight, BoxLayout.X_AXIS));
    buttonLeftToRight.add(playButton); // play
    buttonLeftToRight.add(saveButton); // save
    buttonLeftToRight.add(stopButton); // stop
    buttonLeftToRight.add(closeButton); // close


    // put together the rows of the window
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    mainPanel.add(aChannelPanel);
    mainPanel.add(basePanel);
    mainPanel.add(gainPanel);
    mainPanel.add(buttonLeftToRight);

    setContentPane(mainPanel);
    pack();
    setVisible(false);

    // Closing the window only hides it, so it can be reopened with openDialog.
    addWindowListener(  new WindowAdapter() {
       public void windowClosing(WindowEvent e) {
          setVisible(false);
       }
    });

  }

  public void setSpectrum(JCSpectrum spectrum) {
      this.spectrum = spectrum;
  }

  public void openDialog() {
      this.setVisible(true);
  }

  /**
   * Frequency of row i is 440 × 2^((i − nAChannel)/nBase). With base 7 and A-channel 0, row 0 is
   * 440 Hz, row 7 is 880 Hz and row 14 is 1760 Hz.
   */
  public double[] initFreq() {

       double b = nBase;
       double [] f = new double[nFreq];

       for ( int i=0; i<nFreq; i++ ) f[ i ] = 440*Math.exp(Math.log(2)*(i-nAChannel)/b);

       return f;

  }

  /**
   * Turns each row's frequency into an FFT bin index and fills freqInd.
   */
  public void initOmega( ) {

    double fS = nSampleFrequency;
    double[] freq = initFreq();


    int mid;

    // Bin spacing fS/nSamples: 11025/2048 ≈ 5.383 Hz.
    double df = 1/(nSamples*(1/fS));

    mid = nSamples/2;

    for ( int i=0;i<nFreq;i++ ) {

      int o;

      // Truncates the frequency to a bin index: 440/5.383 ≈ 81.7, giving bin 81.
      o = (int)(freq[ i ]/df);

      // Bins above 1024, the Nyquist bin at 5512.5 Hz, are clamped to 1024, so all higher rows
      // share that bin.
      freqInd[ i ] = o < mid ? o : mid;

    }

  }

  public void save(String fName) {

    if ( spectrum == null ) return;

    Rectangle roi = spectrum.getRoi();

    // A negative y is taken as no selected region, and nothing is written.
    if ( roi.y < 0 ) return;

	int nMinAmp = spectrum.getMinColorValue();
	int nMaxAmp = spectrum.getMaxColorValue();

    // The constructor opens the file and starts the thread; save returns immediately.
    synthThread = new SynthThread( roi, nMinAmp, nMaxAmp, fName );

  }

  public void play() {

    if ( spectrum == null ) return;

    Rectangle roi = spectrum.getRoi();

    if ( roi.y < 0 ) return;

	int nMinAmp = spectrum.getMinColorValue();
	int nMaxAmp = spectrum.getMaxColorValue();

    // The constructor opens the line and starts playback on its own thread.
    synthThread = new SynthThread( roi, nMinAmp, nMaxAmp);

  }

  /**
   * Sample rate for the format and for the bin spacing in initOmega.
   */
  int nSampleFrequency = 11025;
  int   nToneDuration;
  JSlider jToneDuration;
  JSlider jAttackFraction;
  int   nAChannel;
  JSlider jAChannel;
  int   nBase;
  JSlider jBase;
  int   nGain;
  JSlider jGain;
  String  spectrumFileName;

  int     nSampleSizeBits, nChannels, nFrameSize, nFrameRate, nFreq, nTones, nMinAmp, nMaxAmp;

  int   nToneBuffer;
  int   nFramesAttack;
  int   nFrames;

  float [ ]             ar, ai;
  float [ ]             arLast;
  byte [ ]              sound;
  boolean               bBigEndian;
  /**
   * FFT bin for each row, rebuilt by initOmega on every column.
   */
  int[ ]                freqInd;
  double[ ]             amp, ampLast, ampAttack, phi;
  int                   nSamples, nFramesPerTone;
  double[ ]             randPhase1, randPhase2;
  /**
   * Seconds per tone, set in initSynthThread and used for the marker timer periods.
   */
  double                fToneDuration = 0.0,  fAttackFraction;

  /**
   * Shared stop flag: set by run, cleared by SynthThread.interrupt from the GUI thread.
   */
  boolean playContinue;

  JCSpectrum spectrum;
  SynthThread synthThread;

}
