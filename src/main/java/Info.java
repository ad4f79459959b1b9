/*
 * Holds the metadata of a spectrum image, fills it either from explicit sizes or from a FITS
 * header, and turns pixel positions into times, frequencies, time strings and flux values. Both
 * constructors call initInfo first, so every field starts from a known default before anything is
 * read. The axes must then be built by createAxes or readAxes, which both end in setAxes; getTime,
 * getFreq and the time strings read those arrays. getFlux reads pixels only after setDataBuffer
 * has supplied a buffer, and it returns 0 until then.
 */
import java.awt.image.DataBuffer;

import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Header;

/**
 * This class provides methods to store information about the spectum
 * image (date, minimum, maximum time and height).
 *
 */

public class Info
{
   public  int width;               //Absciss of spectrum
   public  int height;              //Ordinate of spectrum, FITS standard is width=x-axis, height=y-axis
   public  int bitsPerPixel;
   public  int bitsPerImagePixel = 8;
   public  String timeObs;
   public  String timeEnd;
   public  String ctype1;
   public  String ctype2;
   public  double bzero;
   public  double bscale;
   public  String bunit;
   public  double datamin;
   public  double datamax;
   public  String date;
   public  String content;
   public  String origin;
   public  String telescop;
   public  String instrume;
   public  double crval1;
   public  double crval2;
   public  double crpix1;
   public  double crpix2;
   public  double cdelt1;
   public  double cdelt2;
   public  String axisTitle1;
   public  String axisTitle2;
   /**
    * After setAxes these hold absolute values: axis1 is seconds from the start of the day, shifted
    * by timeObs, and axis2 is stored in reversed order.
    */
   public  double[] axis1;         // X Axis -- Time
   public  double[] axis2;         // Y Axis -- Frequency
   public  String fluxUnit;        // %, sfu or digit is the unit for pixel values
   public  String fluxTitle;       // show: Value =
   public  String axisUnit2;       // show y-axis unit (z-axis unit is always sfu)
   String mName;
   String mDate;
   String mCreator;
   DataBuffer dataBuffer;
   public  boolean convertFlux;    // convert from log to SFU (solar flux units)
   public  int contentData;        // contains information about the image (flux/pol/unknown)
   /**
    * These are ordinary instance fields rather than static constants; contentData is compared
    * against them in getFlux.
    */
   public  int CONTENTDATA_UNKNOWN      = 0;
   public  int CONTENTDATA_FLUX         = 1;
   public  int CONTENTDATA_POLARIZATION = 2;

   // width, height, bitsPerPixel, aspectfactor
   public Info( int width, int height, int bitsPerPixel, int aspectfactor )
   {
      initInfo();
      setWidth( width );
      setHeight( height );
      setBitsPerPixel( bitsPerPixel );
      // The int height is cast so the division is done in double; e.g. height 200 and aspectfactor
      // 4 give a column duration of 50.0.
      setCdelt1( (double)height / aspectfactor );

   }

   // reads the values from a FITS header
   public Info( Header header )
   {
      initInfo();
      this.width = header.getIntValue( "NAXIS1" );
      this.height = header.getIntValue( "NAXIS2" );
      this.bitsPerPixel = header.getIntValue( "BITPIX" );
      // The two-argument lookup falls back to the current "00:00:00" default, which setAxes later
      // needs to parse.
      this.timeObs = header.getStringValue( "TIME-OBS", this.timeObs );
      this.timeEnd = header.getStringValue( "TIME-END" );
      this.ctype1 = header.getStringValue( "CTYPE1" );
      this.ctype2 = header.getStringValue( "CTYPE2" );
      this.bzero = header.getDoubleValue( "BZERO" );
      this.bscale = header.getDoubleValue( "BSCALE" );

      // Falling back to the "BUNIT" default keeps bunit non-null for the indexOf tests below.
      this.bunit = header.getStringValue( "BUNIT", this.bunit );
      this.datamin = header.getDoubleValue( "DATAMIN" );
      this.datamax = header.getDoubleValue( "DATAMAX" );
      this.date = header.getStringValue( "DATE" );
      this.content = header.getStringValue( "CONTENT" );
      this.origin = header.getStringValue( "ORIGIN" );
      this.telescop = header.getStringValue( "TELESCOP" );
      this.instrume = header.getStringValue( "INSTRUME" );
      this.crval1 = header.getDoubleValue( "CRVAL1" );
      this.crval2 = header.getDoubleValue( "CRVAL2" );
      this.crpix1 = header.getDoubleValue( "CRPIX1" );
      this.crpix2 = header.getDoubleValue( "CRPIX2" );
      this.cdelt1 = header.getDoubleValue( "CDELT1" );
      this.cdelt2 = header.getDoubleValue( "CDELT2" );
      this.axisUnit2 = "MHz";

      // set FluxString according to FitsUnit
      this.fluxTitle = "Value =";
      this.fluxUnit = "digit";

      if( this.bunit.indexOf( "pol" ) >= 0 )
      {
         this.fluxUnit = "%";
         this.fluxTitle = "Pol.";
         this.contentData = this.CONTENTDATA_POLARIZATION;
      }
      // This test runs after the "pol" test, so a unit containing both substrings ends up classed
      // as flux.
      if( this.bunit.indexOf( "sfu" ) >= 0 )
      {
         this.fluxUnit = "sfu";
         this.fluxTitle = "Flux";
         this.contentData = this.CONTENTDATA_FLUX;
      }
      // Only header-built objects convert flux; the size-based constructor keeps false from
      // initInfo.
      this.convertFlux = true;
   }

   public void createAxes()
   {
      String title1 = "Time";
      String title2 = "Frequency";

      double[] data1 = new double[this.width];
      double[] data2 = new double[this.height];

      // Each column time is an offset from crval1; e.g. cdelt1 0.25 and crval1 0 give 0, 0.25, 0.5
      // and so on.
      for( int i = 0; i < this.width; i++ )
         data1[i] = i * this.cdelt1 + this.crval1;

      // data2 is filled back to front and setAxes reverses it again, so with height 3, crval2 100
      // and cdelt2 10 the result is data2 [120,110,100] and axis2 [100,110,120].
      for( int i = 0; i < this.height; i++ )
         data2[this.height - i - 1] = i * this.cdelt2 + this.crval2;

      setAxes( title1, data1, title2, data2 );
   }

   public boolean getConvertFlux()
   {
      return( this.convertFlux );
   }

   public String getDate()
   {
      return( this.date );
   }

   public float getFlux( int x, // x .. position in spectrum
                         int y )// y ..    "       "     "
   {
      if( this.dataBuffer == null )
         return( 0F );

      double value;
      // Each bank holds one row, and y is counted from the last bank; any y whose mirrored index
      // is 0 or below reads bank 0.
      int yAxis = this.dataBuffer.getNumBanks() - 1 - y;
      if( yAxis > 0 )
         value = this.dataBuffer.getElemDouble( yAxis, x );
      else
         value = this.dataBuffer.getElemDouble( 0, x );

      if( !this.convertFlux )
         return( (float)value );

      // A bscale of 0 (the initInfo default) or 1 means no scaling.
      if( (( this.bscale != 0F ) && ( this.bscale != 1 )) )
         value *= this.bscale;

      if( this.bzero != 0F )
         value += this.bzero;

     //polarization flux
     if( this.contentData == this.CONTENTDATA_POLARIZATION )
         return( (float)value );

      //spectrum
      if( bunit.equals( "45*ln10(solar flux units (sfu) + 10)" ) )
         return( (float)Math.pow( 10, ( value / 45F ) ) - 10F );
      else
         return( (float)value );
   }

   public String getFluxTitle( )
   {
      return fluxTitle;
   }

   public String getFluxUnit()
   {
      return( this.fluxUnit );
   }

   /** This method returns the frequency for the given parameter pos
    */
   public float getFreq( int pos )
   {
      // Out-of-range positions are clamped to the first or last channel instead of failing.
      if( pos > ( this.axis2.length - 1 ) )
         pos = this.axis2.length - 1;

      if( pos < 0 )
         pos = 0;

      return( (float)this.axis2[pos] );
   }

   /** This method returns the time (in seconds) of the given pixel within column pos
    */
   public double getPixelTime( int pos, int pixelnr )
   {
      // Adds the fraction pixelnr/height of one column's duration; e.g. cdelt1 0.25, height 200
      // and pixel 100 add 0.125 s.
      return getTime( pos ) + (double)pixelnr * this.cdelt1 / this.height;
   }

   /** This method returns the time (in seconds) for the given parameter pos
    */
   public double getTime( int pos )
   {
      if( pos > ( this.axis1.length - 1 ) )
         pos = this.axis1.length - 1;

      if( pos < 0 )
         pos = 0;

      return( this.axis1[pos] );
   }

   public String getTimeString( double seconds ) // time in seconds from the start of day 0:00
   {
      // Example: 3725.5 s gives hour 1, then rest 125.5 and minutes 2, then sec 5 and dsec 5000,
      // printed as "01:02:05.5000".
      int hour = (int)Math.floor( seconds / 3600.0 );
      double rest = seconds - 3600.0 * hour;
      int minutes = (int)Math.floor( rest / 60.0 );
      rest -= 60.0 * minutes;
      int sec = (int)Math.floor( rest );
      int dsec = (int)Math.round( ( seconds - Math.floor( seconds ) ) * 10000.0 );
      // Rounding the fraction can reach 10000, e.g. 59.99996 s; recursing on the next whole second
      // prints "00:01:00.0000" rather than a five-digit fraction.
      if( dsec >= 10000 )
         return( getTimeString( Math.floor( seconds ) + 1 ) ); // carry into the next second

      return( timeToString( hour, minutes, sec, dsec ) );
   }

   /**
    * timeObs must keep its "HH:MM:SS" shape because timeStringToDouble parses it by fixed
    * positions.
    */
   public void initInfo()
   {
      this.width = 0;
      this.height = 0;
      this.bitsPerPixel = 0;
      this.timeObs = "00:00:00";
      this.timeEnd = "00:00:00";
      this.ctype1 = "?String?";
      this.ctype2 = "?String?";
      this.bzero = 0F;
      this.bscale = 0F;
      this.bunit = "BUNIT";
      this.datamin = 0F;
      this.datamax = 0F;
      this.date = "DATE";
      this.content = "CONTENT";
      this.origin = "ORIGIN";
      this.telescop = "TELESCOPE";
      this.instrume = "INSTRUMENT";
      this.crval1 = 0F;
      this.crval2 = 0F;
      this.crpix1 = 0F;
      this.crpix2 = 0F;
      this.cdelt1 = 1F;
      this.cdelt2 = 1F;
      this.axisUnit2 = "?String?";
      this.fluxUnit = "digits";
      this.fluxTitle = "Value =";

      this.contentData = this.CONTENTDATA_UNKNOWN;
      this.convertFlux = false;
   }

   /** Read the values of axes 1 and 2 out of the binary table. */
   public void readAxes( BinaryTableHDU bh )
   {
      Header h = bh.getHeader();
      // Each table column maps to physical values as raw·TSCALn + TZEROn.
      double scal1 = h.getDoubleValue( "TSCAL1" );
      double zero1 = h.getDoubleValue( "TZERO1" );
      double scal2 = h.getDoubleValue( "TSCAL2" );
      double zero2 = h.getDoubleValue( "TZERO2" );
      String title1 = h.getStringValue( "TTYPE1" );
      String title2 = h.getStringValue( "TTYPE2" );

      BinaryTable bt = (BinaryTable)bh.getData();

      try
      {
         // Both axes come from row 0 and must be int arrays; any other element type throws and
         // lands in the catch.
         int raw1[] = (int[])bt.getElement( 0, 0 );
         int raw2[] = (int[])bt.getElement( 0, 1 );
         double data1[] = new double[raw1.length];
         double data2[] = new double[raw2.length];

         for( int i = 0; i < raw1.length; i++ )
            data1[i] = raw1[i] * scal1 + zero1;
         for( int i = 0; i < raw2.length; i++ )
            data2[i] = raw2[i] * scal2 + zero2;

         setAxes( title1, data1, title2, data2 );
      }
      catch( Exception e )
      {
         System.out.println( "Problem in Info.readAxes: " + e );
         // On any failure the axes are computed from the header's CRVAL/CDELT values instead.
         createAxes();
      }
   }

   /** Set values of axes 1 and 2 to array data. */
   public void setAxes( String title1, double[] data1, String title2, double[] data2 )
   {
      this.axisTitle1 = title1;
      // The caller's array is kept and shifted in place, so data1 itself gains the timeObs offset.
      this.axis1 = data1;
      double rest = timeStringToDouble( this.timeObs );
      for( int i = 0; i < this.axis1.length; i++ )
         this.axis1[i] = this.axis1[i] + rest;

      this.axisTitle2 = title2;             // Frequency
      // axis2 is a new reversed copy, so data2 itself is left unchanged.
      this.axis2 = new double[data2.length]; // reversed copy of data2
      for( int i = 0; i < data2.length; i++  )
         this.axis2[i] = data2[data2.length - i - 1];
   }

   /** set the unit for the axis */
   public void setAxisUnit2( String u )
   {
      this.axisUnit2 = u;
   }

   public void setBitsPerPixel( int Bpp )
   {
      this.bitsPerPixel = Bpp;
   }

   public void setCdelt1( double cdelt )
   {
      this.cdelt1 = cdelt;
   }

   public void setCdelt2( double cdelt )
   {
      this.cdelt2 = cdelt;
   }

   public void setContent( int code )
   {
      // Codes 1, 10, 11 and 44 have fixed names; codes 2–9 give e.g. "IRASEB Station 5 ", and any
      // other code gives "Observatory n ".
      switch( code )
      {
         case 1:
            this.content = "Apraxos RAW Data ";
            break;
         case 10:
            this.content = "AOS RAW Data ";
            break;
         case 11:
            this.content = "Argos RAW Data ";
            break;
         case 44:
            this.content = "Phoenix-2 RAW Data";
            break;
         default:
         {
            if( ( code > 1 ) && ( code < 10 ) )
               this.content = "IRASEB Station " + code + " ";
            else
               this.content = "Observatory " + code + " ";
         }
      }
   }

   public void setContent( String name )
   {
      this.content = name;
   }

   public void setConvertFlux( boolean b )
   {
      this.convertFlux = b;
   }

   public void setDataBuffer( DataBuffer buf )
   {
      this.dataBuffer = buf;
   }

   public void setDate( int year, int month, int day )
   {
      // No zero padding is added, so month 3 appears as "-3-".
      this.date = Integer.toString( year ) + "-" +
      Integer.toString( month ) +
      "-" + Integer.toString( day );
   }

   public void setHeight( int h )
   {
      this.height = h;
   }

   public void setTimeEnd( int h, int m, int s )
   {
      double rest = h * 3600 + m * 60 + s;
      // End time is start plus width column durations; e.g. 12:00:00 with width 1000 and cdelt1
      // 0.25 gives 43450 s, shown as "12:04:10.0000".
      rest += this.width * this.cdelt1;
      this.timeEnd = getTimeString( rest );
   }

   public void setTimeObs( int h, int m, int s )
   {
      // A zero fraction still yields the "HH:MM:SS.0000" form that timeStringToDouble can read
      // back.
      this.timeObs = timeToString( h, m, s, 0 );
   }

   public void setWidth( int w )
   {
      this.width = w;
   }

   /** shift the value at pos in axis2 to the last position */
   public void shiftChannel( int pos )
   {
      // Moves one entry to the end and shifts the later ones down; e.g. [100,110,120,130] with pos
      // 1 becomes [100,120,130,110].
      float shiftValue = (float)this.axis2[pos];

      for( int i = pos + 1; i < this.axis2.length; i++ )
      {
         this.axis2[i - 1] = this.axis2[i];
      }
      this.axis2[this.axis2.length - 1] = shiftValue;
   }

   public double timeStringToDouble( String time )
   {
      double h, m;
      double s;
      // Fixed positions are assumed: hours at 0–1, minutes at 3–4, seconds from 6 on; e.g.
      // "12:30:15.5" gives 45015.5.
      h = Double.parseDouble( time.substring( 0, 2 ) ); // hour
      m = Double.parseDouble( time.substring( 3, 5 ) ); // minutes
      s = Double.parseDouble( time.substring( 6 ) ); // seconds

      // returns seconds referred to the current day
      return( h * 3600.0 + m * 60.0 + s );
   }

   public String timeToString( int h, int m, int s, int ds )
   {
      String res;

      if( h < 10 )
         res = "0";
      else
         res = "";

      res += Integer.toString( h ) + ':';

      if( m < 10 )
         res += "0";
      res += Integer.toString( m ) + ':';

      if( s < 10 )
         res += "0";
      res += Integer.toString( s ) + '.';

      // The fraction is padded to four digits, so ds 5 prints as "0005" and ds 500 as "0500".
      if( ds < 10 )
         res += "0";
      if( ds < 100 )
         res += "0";
      if( ds < 1000 )
         res += "0";

      res += Integer.toString( ds );

      return( res );
   }
};
