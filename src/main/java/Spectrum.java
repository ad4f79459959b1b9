/*
 * Loads a spectrogram from FITS, a binary RAW format, text PPM (P3) or any image the AWT Toolkit
 * can decode, and keeps two forms of it. dataBuffer holds the source samples, one bank per row, as
 * bytes or 16-bit shorts; imageBuffer is a flat 8-bit copy with the rows in reverse order, and
 * raster wraps it for display. The constructor picks a reader from the file name and the first
 * byte, and every reader must set info, dataBuffer, imageBuffer and raster together. 16-bit data
 * reaches imageBuffer only through scaleShortBuffer. background, integrate and shiftChannel
 * rewrite imageBuffer and rebuild raster; computeExtrema fills the values returned by getMinValue
 * and getMaxValue.
 */
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;

/*
 * Provides access to RAW files, the toolkit file types,
 * PPM images and fits formats
 */
public class Spectrum
{
    /**
     * Rebuilt from imageBuffer after every change to it; the constructor treats a null raster as
     * an unreadable file.
     */
    private WritableRaster raster;
    private Info info;
    /**
     * DataBufferShort for 16-bit sources, DataBufferByte otherwise; bank i corresponds to
     * imageBuffer row h-1-i.
     */
    private DataBuffer dataBuffer = null;
    /**
     * Row-major, width*height bytes; every display operation reads or writes this array.
     */
    private DataBufferByte imageBuffer = null;
    /**
     * Starts inverted (min 255, max 0), so the first sample computeExtrema sees sets both.
     */
    private int currentMinVal = 255, currentMaxVal = 0;
    /**
     * Divisor applied to the offset 16-bit value in scaleShortBuffer and to the short differences
     * in background.
     */
    private float scaleFactorShort = 8f;
    /**
     * Becomes true only once scaleShortBuffer has run, that is, for 16-bit FITS or non-0x2C RAW
     * data.
     */
    private boolean allowRescale = false;

    /* Loads an image file (FITS, RAW, PPM or any Toolkit format)
       and builds a WritableRaster with the image
     */

    public Spectrum(String name) {

        Runtime.getRuntime().gc();                 // cleanup heap to save memory

        // The match is on any part of the path, so names with "fits" or ".fit.gz" also go to
        // ReadFits, which prints its own errors, so a failure there ends at the raster check
        // below.
        if (name.indexOf("fit") != -1) ReadFits(name);
        else
        // name probably is RAW, jpeg, gif or PPM format
        try {
            InputStream datain;
            if (name.indexOf("gz") != -1)
                datain = new GZIPInputStream(new FileInputStream(name));
            else datain = new FileInputStream(name);
            // This first byte is consumed here; readRAWImage puts the 0xFF back at the front of
            // its header buffer.
            int checkByte = datain.read();
            if (checkByte == 255)   // read raw format
                try {
                    // readRAWImage signals a header with DATA_TYPE other than 2 by
                    // IllegalAccessException, so such files get a second try through the Toolkit.
                    readRAWImage(datain);
                } catch (IllegalAccessException e) {
                    readToolkitImage(name);
                }

            else {  //  read as text with a BufferedReader
                // The first byte was already read, so the text path reopens the file to see the
                // header line from its start.
                datain.close();
                datain = name.indexOf("gz") != -1 ? new GZIPInputStream(new FileInputStream(name)) : new FileInputStream(name);
                BufferedReader DataIn = new BufferedReader(new InputStreamReader(datain));
                // An empty file makes readLine return null; the resulting exception is caught
                // below.
                if (DataIn.readLine().equals("P3")) readPPMImage(DataIn);
                else readToolkitImage(name); // try Image Toolkit for all unknown types
            }
            datain.close();
        } catch (Exception e) {
            System.out.println("There is a problem: " + e);
            return;
        }
        if (raster == null) throw new IllegalArgumentException("not a readable spectrogram");
        // Passes the source samples to Info, which needs info to have been set by the reader.
        info.setDataBuffer(dataBuffer);
    } // Spectrum constructor

    /**
     * reads the fits file and copies image data into imageBuffer
     * reads also the binary table if available.
     *
     */

    public void ReadFits(String name) {
        try {
            Fits f = new Fits(name);
            // The first HDU must be an image; otherwise the cast fails and the error is printed.
            ImageHDU img = (ImageHDU) f.readHDU();
            Header hdr = img.getHeader();
            info = new Info(hdr);                    // get all available info
            // switch by data type
            switch (info.bitsPerPixel) {
                case 8: {
                    readByteImage(img);
                    break;
                }
                case 16: {
                    readShortImage(img);
                    break;
                }
                default:
                    break;
            }

            // read table if available
            try {
                // Any failure here, whether there is no second HDU or it is not a binary table,
                // falls back to axes built by createAxes.
                BinaryTableHDU bintab = (BinaryTableHDU) f.readHDU();
                info.readAxes(bintab);
            } catch (Exception g) {
                info.createAxes();  // create fake axes
            }
            img = null;  // save memory
            f.close();
            raster = Raster.createPackedRaster(imageBuffer, info.width,
                    info.height, info.bitsPerImagePixel, null);

        } catch (Exception e) {
            System.out.println("Spectrum.ReadFits: " + e);
        }
    } // ReadFits

    public boolean allowRescale() {
        return allowRescale;
    }

    /* Subtract average from each line*/
    public void background(Rectangle rect) {
        byte dataOut[] = imageBuffer.getData();
        byte dataIn[];
        short s_dataIn[];

        int h = raster.getHeight(), w = raster.getWidth();
        long sum;
        int avg, val;
        if (dataBuffer.getDataType() == DataBuffer.TYPE_SHORT) {
            for (int y = 0; y < h; y++) {
                int d = y * w;
                sum = 0;
                // Bank h-y-1 holds the source of display row y, because of the row reversal used
                // when the data was loaded.
                s_dataIn = ((DataBufferShort) dataBuffer).getData(h - y - 1);
                for (int x = rect.x; x < rect.x + rect.width; x++) sum += s_dataIn[x];
                // A zero-width window makes this 0.0/0.0 = NaN, and Math.round(NaN) is 0, so no
                // average is subtracted.
                avg = (int) Math.round((double) sum / (double) rect.width);
                for (int x = 0; x < w; x++)
                {
                    val = s_dataIn[x] - avg;
                    // Example: a difference of 800 with scale factor 8 gives 100.
                    dataOut[d + x] = intToUnsignedByte(val > 0 ? (int) (val / scaleFactorShort) : 0);
                }
            }
        } else {
            for (int y = 0; y < h; y++) {
                int d = y * w;
                sum = 0;
                dataIn = ((DataBufferByte) dataBuffer).getData(h - y - 1);
                for (int x = rect.x; x < rect.x + rect.width; x++) sum += unsignedByteToInt(dataIn[x]);
                avg = (int) Math.round((double) sum / (double) rect.width);
                for (int x = 0; x < w; x++)
                {
                    val = unsignedByteToInt(dataIn[x]) - avg;
                    dataOut[d + x] = intToUnsignedByte(val > 0 ? val : 0);
                }
            }
        }
        // Wraps the same array again so that the raster is rebuilt over the updated samples.
        imageBuffer = new DataBufferByte(dataOut, dataOut.length);
        raster = Raster.createPackedRaster(imageBuffer, info.width,
                info.height, info.bitsPerImagePixel, null);
    }  // background

    //  compute extremal values
    public void computeExtrema(Rectangle rect) {
        int z;
        byte dataOut[] = imageBuffer.getData();

        int h = raster.getHeight(), w = raster.getWidth();
        currentMinVal = 255;
        currentMaxVal = 0;

        for (int y = rect.y; y < rect.y + rect.height; y++) {
            int d = y * w;
            for (int x = rect.x; x < rect.x + rect.width; x++) {
                z = unsignedByteToInt(dataOut[d + x]);
                if (z < currentMinVal) currentMinVal = z;
                if (z > currentMaxVal) currentMaxVal = z;
            }
        }
    } // computeExtrema

    // build 1D byte array from 2D array
    public void copyByteBuffer(byte[][] in, byte[] out) {
        int w = in[0].length, h = in.length;

        for (int y = 0; y < h; y++) System.arraycopy(in[h - y - 1], 0, out, y * w, w);
    } // copyByteBuffer

    /* Translates 2 bytes pointed to by idx into a short*/
    int getHeaderInt(byte[] dataIn, int idx) {
        return unsignedByteToInt(dataIn[2 * idx + 1]) * 256 + unsignedByteToInt(dataIn[2 * idx]);
    } // getHeaderInt

    /* Returns the Info object
     */
    public Info getInfo() {
        return info;
    } //getInfo

    /* Returns a byte array with length size, taken from data[] at pos 
     */
    public byte[] getLightcurve(int pos, int chan, int size) {
        byte[] dataIn = imageBuffer.getData();
        byte[] dataOut = new byte[size];
        int h = raster.getHeight(), w = raster.getWidth();

        if (chan >= h) chan = h - 1;   // outbound: return last channel
        for (int i = 0; i < size; i++) {
            dataOut[i] = dataIn[chan * w + pos + i];
        }
        return dataOut;
    } //getLightcurve

    public int getMaxValue() {
        return currentMaxVal;
    }  // getMaxValue

    public int getMinValue() {
        return currentMinVal;
    }  // getMinValue

    /* Returns the WritableRaster from the image 
     */
    public WritableRaster getRaster() {
        return raster;
    } //getRaster

    public float getScaleFactorShort() {
        return scaleFactorShort;
    }   // getScaleFactorShort

    /* Returns a byte array with length size, taken from data[] at pos
     */
    public byte[] getSpectrum(int pos, int chan, int size) {
        byte[] dataIn = imageBuffer.getData();
        byte[] dataOut = new byte[size];
        int h = raster.getHeight(), w = raster.getWidth();

        if (pos >= w) pos = w - 1;  // outbound: return last pos
        for (int i = 0; i < size; i++) {
            dataOut[i] = dataIn[(chan + i) * w + pos];
        }
        return dataOut;
    } //getSpectrum

    /**
     * Values above 255 clamp to 255. Negative values are only masked, so -1 becomes 0xFF. Example:
     * 300 gives 255, and 200 is stored as the byte pattern for 200.
     */
    public final byte intToUnsignedByte(int i) {
        return (byte) (i > 255 ? 255 : i & 0xFF);
    }

    /*
     * Averages each group of #num# consecutive samples of a line
     *
     */
    public void integrate(int num) {
        byte dataIn[] = imageBuffer.getData();
        int h = raster.getHeight(), w = raster.getWidth();
        long sum = 0;
        int count = 0;
        int avg;

        if (num < 2) return;
        for (int y = 0; y < h; y++) {
            int d = y * w;
            sum = 0;
            count = 0;
            // process all available samples of the line
            for (int x = 0; x < w; x++) {
                sum += unsignedByteToInt(dataIn[d + x]);
                if (++count == num) {       // found full band of samples
                    // Example: num 3 and samples 1, 2, 4 give sum 7 and avg round(2.33) = 2, so
                    // all three become 2.
                    avg = (int) Math.round((double) sum / (double) num);
                    // and copy them
                    for (int i = x - count; i < x; i++)
                        dataIn[d + i + 1] = intToUnsignedByte(avg);
                    count = 0;
                    sum = 0;
                }
            }
        }
        imageBuffer = new DataBufferByte(dataIn, dataIn.length);
        raster = Raster.createPackedRaster(imageBuffer, info.width,
                info.height, info.bitsPerImagePixel, null);
    }  // integrate

    /*
     * Reads an 8 bit FITS image
     *
     */
    void readByteImage(ImageHDU img) {
        byte[][] d;
        byte[] dataOut;

        d = (byte[][]) img.getKernel();

        int width = d[0].length;

        dataOut = new byte[width * d.length];
        for (int i = 0; i < d.length; i++)
            System.arraycopy(d[i], 0, dataOut, width * (d.length - (i + 1)), width);
        dataBuffer = new DataBufferByte(d, d[0].length);
        imageBuffer = new DataBufferByte(dataOut, dataOut.length);
    } // readByteImage

    /*
     * Reads a PPM (P3) image and converts it to gray values
     *
     */
    void readPPMImage(BufferedReader DataIn) {
        byte[][] data2D;   // 2D byte array
        byte[] data1D;
        int h = 0, w = 0, offset = 0;
        String sizeString;

        // read  width and height
        try {
            sizeString = DataIn.readLine();  // read size

            offset = sizeString.indexOf(' ');
            w = Integer.parseInt(sizeString.substring(0, offset));
            h = Integer.parseInt(sizeString.substring(offset + 1));
        } catch (Exception e) {
            w = 0;
            h = 0;
        }
        data2D = new byte[h][w];
        data1D = new byte[w * h];

        // get tokenizer and read image data
        try {
            sizeString = DataIn.readLine();  // read maximum value
            // The maximum value is parsed but not used for scaling; a non-numeric line ends
            // reading with all pixels left at 0.
            offset = Integer.parseInt(sizeString);
            StringTokenizer strTok = new StringTokenizer(DataIn.readLine(), " ");
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // A new line is read only before a red value, so each RGB triple must sit on
                    // one line; a parse error or a short line stops reading and leaves the
                    // remaining pixels 0.
                    if (!strTok.hasMoreTokens()) strTok = new StringTokenizer(DataIn.readLine(), " ");
                    short r = Short.parseShort(strTok.nextToken());
                    short g = Short.parseShort(strTok.nextToken());
                    short b = Short.parseShort(strTok.nextToken());
                    // Example: white (255, 255, 255) gives (int) sqrt(195075) = 441, and 441/3 =
                    // 147.
                    data2D[h - 1 - y][x] = (byte) ((int) Math.sqrt(r * r + g * g + b * b) / 3);
                }
            }
        } catch (Exception e) {
        }
        // data2D was filled bottom-up, so this second reversal puts the first text row at
        // imageBuffer row 0.
        copyByteBuffer(data2D, data1D);
        dataBuffer = new DataBufferByte(data2D, data2D[0].length);
        imageBuffer = new DataBufferByte(data1D, data1D.length);

        info = new Info(w, h, 8, 1);
        info.createAxes();
        info.setContent("PPM image");
        info.setAxisUnit2("");
        info.setCdelt1(3600);
        raster = Raster.createPackedRaster(imageBuffer, info.width,
                info.height, info.bitsPerImagePixel, null);
    } // readPPMImage

    /**
     * The header is 96 bytes of little-endian 16-bit words, read through getHeaderInt. The rest of
     * the stream is sample data, line after line, with each line holding YPIXELS two-byte samples.
     */
    void readRAWImage(InputStream datain) throws IllegalAccessException {
        // All sample data must fit here; larger data makes arraycopy throw, and that exception is
        // not caught in this method.
        int bufferLen = 19000000;  // size of the buffer for the image data
        byte[] hdrBuffer = new byte[96];
        byte[] buffer;
        byte[] dataIn;
        byte[] dataOut = null;
        byte[][] b_dataOut = null;
        short[][] dataOut2D;
        int lines;
        // header parameters:
        int YEAR, MONTH, DAY;
        int XBIN;
        int OBSERVATION_TYPE, DATA_TYPE;
        int YPIXELS;
        int OBS_HOUR, OBS_MIN, OBS_SEC;

        int pos = 0;

        try {                                                            // read header
            // The constructor already consumed this 0xFF byte, so it is restored to keep the word
            // offsets aligned.
            hdrBuffer[0] = (byte) 0xFF;
            new DataInputStream(datain).readFully(hdrBuffer, 1, 95); // starts reading at second byte

            YEAR = getHeaderInt(hdrBuffer, 3);
            MONTH = getHeaderInt(hdrBuffer, 4);
            DAY = getHeaderInt(hdrBuffer, 5);
            OBS_HOUR = getHeaderInt(hdrBuffer, 6);
            OBS_MIN = getHeaderInt(hdrBuffer, 7);
            OBS_SEC = getHeaderInt(hdrBuffer, 8);
            DATA_TYPE = getHeaderInt(hdrBuffer, 10);
            YPIXELS = getHeaderInt(hdrBuffer, 14);
            XBIN = getHeaderInt(hdrBuffer, 16);
            OBSERVATION_TYPE = getHeaderInt(hdrBuffer, 44);

            int len = 0, blocklen = 8192;
            dataIn = new byte[blocklen];

            // DATA_TYPE 2 also serves as the bytes per sample in the line count below.
            if (DATA_TYPE != 2)               // do not read other types
                throw new IllegalAccessException("Not a raw file");

            if (XBIN == 16) XBIN = 2000;       // -> 2000s samples

            buffer = new byte[bufferLen];
            while ((len = datain.read(dataIn)) > 0) {
                System.arraycopy(dataIn, 0, buffer, pos, len);
                pos += len;
            }

            // Example: YPIXELS 200 and 800000 data bytes give 2000 lines; any trailing partial
            // line is dropped.
            lines = pos / (YPIXELS * DATA_TYPE);    // length of dataarray, # lines
            info = new Info(lines, YPIXELS, 8, XBIN);  // # lines, # columns, # bits/sample
            info.setContent(OBSERVATION_TYPE);
            info.setTimeObs(OBS_HOUR, OBS_MIN, OBS_SEC);
            // The end time is set to the start time.
            info.setTimeEnd(OBS_HOUR, OBS_MIN, OBS_SEC);
            info.setDate(YEAR, MONTH, DAY);
            info.setAxisUnit2("channel");

            // For type 0x2C only the high byte of each sample is kept as an 8-bit value.
            if (OBSERVATION_TYPE == 0x2C) {
                b_dataOut = new byte[YPIXELS][lines];
                for (int line = 0; line < lines; line++)  // stepping through lines => time
                {
                    for (int col = 0; col < YPIXELS; col++) {
                        // Channels become rows in reverse order (col 0 goes to the last row) and
                        // time lines become columns.
                        b_dataOut[YPIXELS - col - 1][line] = buffer[line * 2 * YPIXELS + 2 * col + 1];
                    }
                }
                dataOut = new byte[lines * YPIXELS];
                copyByteBuffer(b_dataOut, dataOut);
                dataBuffer = new DataBufferByte(b_dataOut, b_dataOut[0].length);
            } else {
                dataOut2D = new short[YPIXELS][lines];
                for (int line = 0; line < lines; line++)  // stepping through lines => time
                {
                    for (int col = 0; col < YPIXELS; col++) {
                        // The full 16-bit sample is rebuilt from its low and high bytes and stored
                        // as a short; imageBuffer gets its scaled 8-bit form.
                        dataOut2D[YPIXELS - col - 1][line] = (short) (256 * unsignedByteToInt(buffer[line * 2 * YPIXELS + 2 * col + 1]) + unsignedByteToInt(buffer[line * 2 * YPIXELS + 2 * col]));
                    }
                }
                dataOut = new byte[lines * YPIXELS];
                scaleShortBuffer(dataOut2D, scaleFactorShort, dataOut);
                dataBuffer = new DataBufferShort(dataOut2D, dataOut2D[0].length);
            }
            imageBuffer = new DataBufferByte(dataOut, dataOut.length);
            info.createAxes();
            raster = Raster.createPackedRaster(imageBuffer, info.width,
                    info.height, info.bitsPerImagePixel, null);
        } catch (IOException e) {
            // The error is only printed, so raster stays null and the constructor rejects the
            // file.
            System.out.println("Houston, we have a problem: " + e);
            return;
        }
    }  // readRAWImage

    /*
     * Reads a 16 bit FITS image and scales it to bytes
     *
     */
    void readShortImage(ImageHDU img) {
        try {
            short[][] dataIn2D;
            byte[] dataOut1D;

            dataIn2D = (short[][]) img.getKernel();

            dataOut1D = new byte[dataIn2D[0].length * dataIn2D.length];

            scaleShortBuffer(dataIn2D, scaleFactorShort, dataOut1D);

            dataBuffer = new DataBufferShort(dataIn2D, dataIn2D[0].length);
            imageBuffer = new DataBufferByte(dataOut1D, dataOut1D.length);
        } catch (Exception e) {
            System.out.println("Spectrum.readShortImage: " + e);
        }
    } // readShortImage


    /*
     * Reads all supported image formats with the Toolkit
     */
    void readToolkitImage(String name) {
        byte[] dataIn;
        byte[][] data2D;

        try {
            Image image = Toolkit.getDefaultToolkit().getImage(name);

            Component c = new Component() { // need for MediaTracker
            };
            MediaTracker mt;
            mt = new MediaTracker(c);
            mt.addImage(image, 1);

            try {
                mt.waitForID(1);  // wait until the image is loaded
            } catch (InterruptedException e) {
                return;
            }
            if (mt.isErrorID(1)) {                       // catch loading error
                return;
            }

            int w = image.getWidth(null);
            int h = image.getHeight(null);

            // Drawing into a TYPE_BYTE_GRAY image converts any colour format to 8-bit gray.
            BufferedImage bimage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = bimage.createGraphics();
            g.drawImage(image, null, null);

            // These rows run top to bottom and are used as the display buffer directly; only
            // data2D is reversed.
            imageBuffer = (DataBufferByte) bimage.getData().getDataBuffer();
            dataIn = imageBuffer.getBankData()[0];

            data2D = new byte[h][w];
            for (int y = 0; y < h; y++)                                 // revert lines
                System.arraycopy(dataIn, y * w, data2D[h - 1 - y], 0, w);

            dataBuffer = new DataBufferByte(data2D, data2D[0].length);
            info = new Info(w, h, 8, 1);
            info.createAxes();
            info.setContent("Toolkit Image Type");
            info.setAxisUnit2("");
            info.setCdelt1(3600);
            raster = Raster.createPackedRaster(imageBuffer, info.width,
                    info.height, info.bitsPerImagePixel, null);
        } catch (Exception e) {
            System.out.println("huch... major problem reading the file");
            System.out.println(e);
        }
    }   // readToolkitImage

    /**
     * Only for 16-bit sources: scales again from dataBuffer after setScaleFactorShort. This
     * overwrites any background, integrate or shiftChannel changes in imageBuffer.
     */
    public void rescaleImage() {
        if (dataBuffer.getDataType() != DataBuffer.TYPE_SHORT) return;

        short[][] dataIn = ((DataBufferShort) dataBuffer).getBankData();
        byte[] dataOut = imageBuffer.getData();

        scaleShortBuffer(dataIn, scaleFactorShort, dataOut);

        imageBuffer = new DataBufferByte(dataOut, dataOut.length);
        raster = Raster.createPackedRaster(imageBuffer, info.width,
                info.height, info.bitsPerImagePixel, null);
    } // rescaleImage

    /**
     * Source row j goes to output row in.length-1-j. Adding 32768 and masking maps -32768..32767
     * to 0..65535 before dividing by scale and clamping. Example with scale 8: -32000 gives 768/8
     * = 96; any value of -30728 or above gives 255.
     */
    public void scaleShortBuffer(short[][] in, float scale, byte[] out) {
        for (int i = 0; i < in[0].length; i++) {
            for (int j = 0; j < in.length; j++) {
                out[(in.length - (j + 1)) * in[0].length + i] = intToUnsignedByte((int) ((in[j][i] + 32768 & 65535) / scale));
            }
        }
        allowRescale = true;
    } // scaleShortBuffer

    /**
     * Takes effect only at the next rescaleImage or background call.
     */
    public void setScaleFactorShort(float scaleFactor) {
        scaleFactorShort = scaleFactor;
    }   // setScaleFactorShort

    /*
     * Moves line <maxchan> to the last position,
     * the following lines move up by one
     *
     */
    public void shiftChannel(int maxchan) {
        int h = raster.getHeight(), w = raster.getWidth();
        int band;

        if (maxchan == h - 1) return;   // shifting the last channel not possible, simply ignore it

        band = w;  // # tempo bins
        byte dataIn[] = imageBuffer.getData();
        byte dataTmp[] = new byte[band];

        System.arraycopy(dataIn, maxchan * band, dataTmp, 0, band);
        // The arraycopy overlaps source and target; System.arraycopy copies as if through a
        // temporary array, so shifting up in place is correct.
        System.arraycopy(dataIn, (maxchan + 1) * band, dataIn, maxchan * band, (h - maxchan - 1) * band);
        System.arraycopy(dataTmp, 0, dataIn, (h - 1) * band, band);
        imageBuffer = new DataBufferByte(dataIn, dataIn.length);
        raster = Raster.createPackedRaster(imageBuffer, info.width,
                info.height, info.bitsPerImagePixel, null);
        info.shiftChannel(maxchan);
    }  // shiftChannel

    public final int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Gives 0..65535 for a 16-bit value.
     */
    public final int unsignedByteToInt(short b) {
        return b & 0xFFFF;
    }
}  // Spectrum
