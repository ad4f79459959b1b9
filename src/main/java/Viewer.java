/*
 * Builds the main window of a radio-spectrogram viewer, whose menus drive one JCSpectrum display
 * and a Synth_fft companion. The open action stores the chosen files as an array with a current
 * index. Next and previous move that index with wraparound, and every route ends in
 * openIndexedFile, which throws away the old spectrum and synth and builds new ones. Each menu
 * entry is a static nested AbstractAction that holds a back reference to the Viewer and reads its
 * private fields. The spectrum actions return early while no file is loaded, and several call
 * rescaleColor afterwards when Auto Color Rescale is ticked.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Viewer extends JFrame {
	/**
	 * A JCSpectrum viewer
	 */
	private JCSpectrum mJCSpectrum;
	/**
	 * Created and linked to mJCSpectrum only in openIndexedFile, so the Play action has nothing to
	 * toggle until a file has loaded.
	 */
	private Synth_fft   mSynth;

	/**
	 * Null until the first open, which makes next and previous do nothing. After an open it holds
	 * either the chosen files or the listing of a single chosen directory.
	 */
	private File[] fileList; // Array of files to process
	/**
	 * Position in fileList of the file on display; next and previous wrap it around at both ends.
	 */
	private int fileListIndex; // index into the file list
	/**
	 * Parent folder of the last file opened, used as the open dialog's starting folder; while null
	 * the dialog starts in the user.dir property.
	 */
	private String currentDirectory = null;
	private final String viewerName = "RAPP Viewer v1.04delta";
	/**
	 * Holds the palette radio items; the selected item's action command is the palette name given
	 * to each newly loaded spectrum.
	 */
	ButtonGroup colorGroup;
	
	/**
	 * One page format shared by Print and Page setup, so the orientation chosen in setup is the
	 * one used when printing.
	 */
	private PageFormat mPageFormat;

	// Options
	JCheckBoxMenuItem oKeepColorscale = new JCheckBoxMenuItem(
			"Keep Colorscale", false);
	/**
	 * Read only when a file loads: if ticked, background() runs on each new spectrum right after
	 * unzoomAll.
	 */
	JCheckBoxMenuItem oBackground = new JCheckBoxMenuItem(
			"Autom. Background Subtraction", false);
	/**
	 * When ticked, zoom, unzoom, unzoom all, background, integrate and rescale each call
	 * rescaleColor after they change the image.
	 */
	JCheckBoxMenuItem oAutoColorRescale = new JCheckBoxMenuItem(
			"Auto Color Rescale", false);
	
	/**
	 * Constructing the viewer builds and shows the window; the arguments are not read.
	 */
	public static void main(String arg[]) {
		new Viewer();
	}

	/**
	 * The UI is built before the window is shown, and the page format is set before the Print
	 * entry can be used.
	 */
	public Viewer() {
		   createUI();
		   initPrinter();
		   setVisible( true );
	   }
	   
	    public void initPrinter()
	    {
	    	// Starts from the printer job's default page and asks for landscape; if that is
	    	// refused, the exception is printed and the default orientation stays.
	    	mPageFormat=PrinterJob.getPrinterJob().defaultPage();
	    	try
	    	{
	    	    mPageFormat.setOrientation( PageFormat.LANDSCAPE );
	    	}
	    	catch( IllegalArgumentException x )
	    	{
	    	    System.out.println( x );
	    	}
	    }

	   protected void createUI()
	   {
		  // The size must be set before center(), because center() works from getSize().
		  setSize(640,400);
	      setTitle( viewerName );
	      center();
	      getContentPane().setLayout( new BorderLayout() );
	      
	      // Our Menu Bar ---------------------
	      JMenuBar menubar = new JMenuBar();
	      /// File ----------------------------
	      JMenu fileMenu = new JMenu( "File", true );
	      // Ctrl+O opens, Ctrl+N and Ctrl+P step through the list, Ctrl+Q quits; print and page
	      // setup have no shortcut.
	      fileMenu.add( new FileOpenFileAction( this ) ).setAccelerator(
	         KeyStroke.getKeyStroke( KeyEvent.VK_O, ActionEvent.CTRL_MASK ));
	      fileMenu.add( new FileNextFileAction( this ) ).setAccelerator(
	         KeyStroke.getKeyStroke( KeyEvent.VK_N, ActionEvent.CTRL_MASK ));
	      fileMenu.add( new FilePreviousFileAction( this ) ).setAccelerator(
	         KeyStroke.getKeyStroke( KeyEvent.VK_P, ActionEvent.CTRL_MASK ));
	      fileMenu.addSeparator();
	      fileMenu.add( new FilePrintAction(this));
	      fileMenu.add( new FilePageSetupAction(this));
	      fileMenu.addSeparator();
	      fileMenu.add( new FileQuitAction( this) ).setAccelerator(
	         KeyStroke.getKeyStroke( KeyEvent.VK_Q, ActionEvent.CTRL_MASK ));
               
	      menubar.add( fileMenu);
	      /// action -------------------------
	      JMenu actionMenu = new JMenu( "Action", true );
	      actionMenu.add( new ActionZoomAction( this ) ).
	        setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_Z, ActionEvent.CTRL_MASK ));
	      actionMenu.add( new ActionUnzoomAction( this ) ).
	        setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_U, ActionEvent.CTRL_MASK ));	        
	      actionMenu.add( new ActionUnzoomAllAction( this ) );
	      actionMenu.addSeparator();
	      actionMenu.add( new ActionBackgroundAction( this )).
	      setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_B, ActionEvent.CTRL_MASK ));
          actionMenu.add( new ActionShiftAction( this )).
          setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_S, ActionEvent.CTRL_MASK ));
	      actionMenu.add( new ActionIntegrateAction( this )).
	          setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_J, ActionEvent.CTRL_MASK ));
	      actionMenu.add( new ActionRescaleAction( this )).
          setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_R, ActionEvent.CTRL_MASK ));
   	      actionMenu.addSeparator();
	      actionMenu.add( new ActionPlayAction( this )).
          setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_L, ActionEvent.CTRL_MASK ));
	      menubar.add( actionMenu );
	      
	      /// colors -------------------------
          JMenu colorMenu = new JMenu( "Color", true );
          colorMenu.add( new ColorRescaleAction( this ));
          colorMenu.addSeparator();
          
	      colorGroup = new ButtonGroup();
	      ActionListener colorListener = new ColorRadioListener();

	      // One radio item per palette name. The first is preselected so that openIndexedFile
	      // finds a selection, as long as Palette supplies at least one name.
	      String[] colorNames = Palette.getNames();
	      
	      for(int i=0;i<colorNames.length;i++)
	      {  
	    	  JRadioButtonMenuItem item = new JRadioButtonMenuItem(colorNames[i]);
	    	  colorGroup.add( item );
	    	  item.addActionListener(colorListener);
	    	  // The action command carries the palette name, which both ColorRadioListener and
	    	  // openIndexedFile pass to setPaletteName.
	    	  item.setActionCommand( colorNames[i]);
	    	  item.setSelected( i == 0);
	    	  colorMenu.add( item );
	      }	      
          menubar.add( colorMenu );

		/// Options ------------------------
		JMenu optionsMenu = new JMenu("Options", true);
		optionsMenu.add(oKeepColorscale);
		optionsMenu.add(oBackground);
		optionsMenu.add(oAutoColorRescale);
		menubar.add(optionsMenu);
		/// help ---------------------------
		JMenu helpMenu = new JMenu("Help", true);
		helpMenu.add(new HelpAboutAction(this)).setAccelerator(
		KeyStroke.getKeyStroke( KeyEvent.VK_H, ActionEvent.CTRL_MASK ));
		menubar.add(helpMenu);

	      setJMenuBar( menubar );
	      
	      getContentPane().setLayout( new BorderLayout() );
	      // exit the application when the window is closed
	      addWindowListener(
	         new WindowAdapter(){
	            // Closing the window ends the whole process, the same as Quit.
	            public void windowClosing( WindowEvent event ) {
	               System.exit( 0 );
	            }
	         }
	      );
	   }

		/**
		 * Applies the chosen palette to the current spectrum. With no file loaded, the choice is
		 * only kept by the button group and is applied at the next load.
		 */
		public class ColorRadioListener implements ActionListener {
		    public void actionPerformed(ActionEvent e) 
		    {
		    	if(mJCSpectrum==null) return;

		    	mJCSpectrum.setPaletteName(e.getActionCommand());
		    }
		}

	   protected void center()
	   {
	      // Places the frame's top-left corner so the frame sits mid-screen; a 640x400 frame on a
	      // 1920x1080 screen lands at (640, 340).
	      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	      Dimension frameSize = getSize();
	      setLocation(
	         ( screenSize.width - frameSize.width ) / 2,
	         ( screenSize.height - frameSize.height ) / 2
	      ); 
	   }
	   
	   /**
	    * Replaces the display with the file at fileListIndex. The old colour bounds are kept only
	    * if Keep Colorscale is ticked, and on any exception an error dialog is shown and the
	    * content pane is left empty.
	    */
	   public void openIndexedFile()
	   {
		   if(fileList==null) return;
		   // Also covers an empty directory listing: with length 0 and index 0, 0 > -1 holds, so
		   // the method returns.
		   if(fileListIndex>fileList.length-1) return;

		   // The cursor is restored after the try/catch, so a failed load also gets its normal
		   // cursor back.
		   Cursor oldCursor = getCursor();
		   try
		   {
			   setCursor( new Cursor( Cursor.WAIT_CURSOR ));
			   getContentPane().removeAll();
			   repaint();
			   currentDirectory = fileList[fileListIndex].getParentFile().getPath();

			   String name  = fileList[fileListIndex].getName();
			   String fileName = fileList[fileListIndex].getPath();
			   
			   setTitle(viewerName + " : "+ name);
			   
			   // These 0..255 defaults are applied only when Keep Colorscale is ticked and no
			   // spectrum was loaded before.
			   int minBar=0,maxBar=255;
			   if(oKeepColorscale.getState() && (mJCSpectrum!=null))
			   {
				   maxBar = mJCSpectrum.getMaxColorValue();
				   minBar = mJCSpectrum.getMinColorValue();				   
			   }
			   // The old spectrum and synth are released and a collection is requested before the
			   // new spectrum is allocated.
			   if(mJCSpectrum!=null) mJCSpectrum.finalize();
			   if(mSynth!=null)      mSynth.finalize();
			   mJCSpectrum = null;
			   mSynth      = null;
			   Runtime.getRuntime().gc();

			   // The spectrum is sized to the content pane's current size, which is why the pane
			   // is emptied first rather than replaced.
			   mJCSpectrum = new JCSpectrum( fileName,getContentPane().getSize());
			   getContentPane().add( mJCSpectrum );
			   // Lays out the newly added component before the palette and zoom calls below run on
			   // it.
			   validate();

			   mJCSpectrum.setPaletteName(colorGroup.getSelection().getActionCommand());
			   // Order matters here: first the full view is reset, then optional background
			   // subtraction runs, and the kept colour bounds are applied last.
			   mJCSpectrum.unzoomAll();
			   if(oBackground.getState()) mJCSpectrum.background();
			   if(oKeepColorscale.getState()) mJCSpectrum.setColorValues(minBar,maxBar);
 
			   // A fresh synth is built per file and tied to the new spectrum.
			   mSynth = new Synth_fft();		
			   mSynth.setSpectrum(mJCSpectrum);			   
			   validate();
			   Runtime.getRuntime().gc();  
		   }
     	   catch (Exception e) {
			   // The content pane was already cleared above, so after a failure the window shows
			   // nothing until another file opens.
			   JOptionPane.showMessageDialog( this, "Cannot open " + fileList[fileListIndex].getPath() + "\n" + e, viewerName, JOptionPane.ERROR_MESSAGE );
		   }
		   setCursor( oldCursor );
	   }

	   /**
	    * Shows a multi-select chooser and turns the selection into the viewer's file list, then
	    * opens its first entry.
	    */
	   public static class FileOpenFileAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public FileOpenFileAction( Viewer v )
		   {
			  super( "Open File..." );
			  viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   String path;
               final JFileChooser chooser = new JFileChooser();

               path = System.getProperty("user.dir", ".");
               if(viewer.currentDirectory!=null)   { path = viewer.currentDirectory;}
               
               chooser.setCurrentDirectory(new File(path));
               // Filters on raw and fit files and their gzip-compressed forms.
               ExtensionFileFilter filter = new ExtensionFileFilter();
		       filter.addExtension("raw");
		       filter.addExtension("fit");

		       filter.addExtension("fit.gz");
		       filter.addExtension("raw.gz");
		       filter.setDescription("Radio Spectrograms");
		       chooser.setFileFilter( filter );
	    
		       // Directories are selectable, so a whole folder can be opened and then stepped
		       // through with next and previous.
		       chooser.setFileSelectionMode(
	            JFileChooser.FILES_AND_DIRECTORIES );
               chooser.setMultiSelectionEnabled(true);
               if(chooser.showOpenDialog(viewer)!=JFileChooser.APPROVE_OPTION)
            	 return;
               
               viewer.repaint();
               viewer.fileList = chooser.getSelectedFiles();
               viewer.fileListIndex = 0;
               // If getSelectedFiles comes back empty, the single selection is used as a
               // one-element list.
               if(viewer.fileList.length==0)
               {
            	   viewer.fileList = new File[1];
            	   viewer.fileList[0] = chooser.getSelectedFile();
               } 
               // A lone directory is replaced by its full listing, which the chooser's filter does
               // not touch; entries that fail to load show the error dialog.
               if(viewer.fileList.length==1 && viewer.fileList[0].isDirectory())
               {
            	   viewer.fileList = viewer.fileList[0].listFiles();
               }
               viewer.openIndexedFile();
               
		   }
	   }
	
	   /**
	    * Steps forward through fileList, wrapping to the start.
	    */
	   public static class FileNextFileAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public FileNextFileAction( Viewer v )
		   {
		      super( "Next File" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   if(viewer.fileList==null) return;
			   viewer.fileListIndex++;
			   // With three files, index 2 becomes 3 and then wraps to 0.
			   if(viewer.fileListIndex>=viewer.fileList.length) viewer.fileListIndex = 0;
			   viewer.openIndexedFile();
		   }
	   }

	   /**
	    * Steps backward through fileList, wrapping to the end.
	    */
	   public static class FilePreviousFileAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public FilePreviousFileAction( Viewer v )
		   {
		      super( "Previous File" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   if(viewer.fileList==null) return;
			   viewer.fileListIndex--;
			   // With three files, index 0 becomes -1 and then wraps to 2.
			   if(viewer.fileListIndex<0) viewer.fileListIndex = viewer.fileList.length-1;
			   viewer.openIndexedFile();
		   }
	   }

	   public static class FilePrintAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public FilePrintAction( Viewer v )
		   {
		      super( "Print" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   PrinterJob job = PrinterJob.getPrinterJob();
			   // Prints the whole content pane using the shared page format.
			   job.setPrintable(new ComponentPrintable(viewer.getContentPane()),viewer.mPageFormat);
			   // printDialog returns false when the user cancels, and then nothing is printed.
			   if (job.printDialog())
			   {
			    	try { job.print(); } catch (PrinterException x){System.out.println(x); JOptionPane.showMessageDialog( viewer, "Printing failed: " + x, "Print", JOptionPane.ERROR_MESSAGE );}
			   }
		   }
	   }

	   public static class FilePageSetupAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public FilePageSetupAction( Viewer v )
		   {
		      super( "Page setup..." );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   PrinterJob job = PrinterJob.getPrinterJob();
			   // pageDialog returns the unchanged format when cancelled, so assigning its result
			   // keeps the previous setting.
			   viewer.mPageFormat=job.pageDialog(viewer.mPageFormat);
		   }
	   }
		   
	   public static class FileQuitAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public FileQuitAction( Viewer v )
		   {
		      super( "Quit" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   System.exit(0);
		   }
	   }
	   
	   public static class ActionZoomAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public ActionZoomAction( Viewer v )
		   {
		      super( "Zoom" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   if(viewer.mJCSpectrum==null) return;
			   // After the zoom, validate lays out the display again.
			   viewer.mJCSpectrum.zoom();
			   if(viewer.oAutoColorRescale.getState()) viewer.mJCSpectrum.rescaleColor();
			   viewer.validate();
		   }
	   }

	   public static class ActionUnzoomAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public ActionUnzoomAction( Viewer v )
		   {
		      super( "Unzoom" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   if(viewer.mJCSpectrum==null) return;
			   viewer.mJCSpectrum.unzoom();
			   if(viewer.oAutoColorRescale.getState()) viewer.mJCSpectrum.rescaleColor();
			   viewer.validate();
		   }
	   }

	   public static class ActionUnzoomAllAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public ActionUnzoomAllAction( Viewer v )
		   {
		      super( "Unzoom All" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   if(viewer.mJCSpectrum==null) return;
			   viewer.mJCSpectrum.unzoomAll();
			   if(viewer.oAutoColorRescale.getState()) viewer.mJCSpectrum.rescaleColor();
			   viewer.validate();
		   }
	   }

	   public static class ActionBackgroundAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public ActionBackgroundAction( Viewer v )
		   {
		      super( "Background" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   // Runs background subtraction under a wait cursor; the colour rescale is optional.
			   if(viewer.mJCSpectrum==null) return;
			   Cursor oldCursor = viewer.getCursor();
			   viewer.setCursor( new Cursor( Cursor.WAIT_CURSOR ));
			   viewer.mJCSpectrum.background();
		       if(viewer.oAutoColorRescale.getState()) viewer.mJCSpectrum.rescaleColor();
			   viewer.setCursor( oldCursor );
			}
	   }

	   public static class ColorRescaleAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public ColorRescaleAction( Viewer v )
		   {
		      super( "Color Rescale" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   if(viewer.mJCSpectrum==null) return;
			   // Rescales colours on demand, whatever the auto option says.
			   viewer.mJCSpectrum.rescaleColor();
		   }
	   }
	   
	   public static class ActionShiftAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public ActionShiftAction( Viewer v )
		   {
		      super( "Shift Channel" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   if(viewer.mJCSpectrum==null) return;
			   // Calls shiftChannel on the current spectrum with no extra rescale or layout.
			   viewer.mJCSpectrum.shiftChannel();
		   }
	   }

	   public static class ActionIntegrateAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public ActionIntegrateAction( Viewer v )
		   {
		      super( "Integrate" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   if(viewer.mJCSpectrum==null) return;
			   Cursor oldCursor = viewer.getCursor();
			   viewer.setCursor( new Cursor( Cursor.WAIT_CURSOR ));
			   // Integrates under a wait cursor and then optionally rescales colours.
			   viewer.mJCSpectrum.integrate();
			   if(viewer.oAutoColorRescale.getState()) viewer.mJCSpectrum.rescaleColor();
			   viewer.setCursor( oldCursor );
				
		   }
	   }

		   /**
		    * Modal dialog for choosing an integer rescale factor from 0 to 300 with a slider. The
		    * caller reads performRescale() and getScale() after show() returns.
		    */
		   static public class RescaleDialog extends JDialog implements ActionListener,ChangeListener
		   {
			   JSlider slider;
			   JButton rescale;
			   JButton cancel;
			   int scale;
			   boolean performRescale;
			   JLabel label_value;
			   private final Viewer viewer;

		       RescaleDialog( Viewer v,Frame parent,float scale)
		       {
		          super(parent,"Rescale Factor", true);
		          viewer = v;
		          // The float factor is truncated for the slider (12.7 becomes 12). JSlider's
		          // constructor rejects a start value outside 0..300.
		          this.scale = (int)scale;
		          
		          JComponent label = new JLabel( "Rescale Factor = ",SwingConstants.CENTER); 
		          label.setAlignmentX( 0.5f );
		          // The placeholder text gives the label a width when the dialog is packed;
		          // updateLabel then shows the real value.
		          label_value = new JLabel("000");
		          label_value.setAlignmentX( 0.5f );

		          JPanel upperPart = new JPanel();
		          upperPart.setAlignmentX( 0.5f );
		          upperPart.add(label);
		          upperPart.add(label_value);
		          
		          slider = new JSlider(JSlider.HORIZONTAL,0,300,this.scale);
		          slider.addChangeListener(this);
		          slider.setMajorTickSpacing(50);
		          slider.setMinorTickSpacing(10);
		          slider.setPaintTicks(true);
		          slider.setPaintLabels(true);
		          slider.setBorder(BorderFactory.createEmptyBorder(0,0,3,0));

		          // Lower part
		          rescale = new JButton("Rescale");
		          rescale.addActionListener(this);   

		          cancel = new JButton("Cancel");
		          cancel.addActionListener(this);   

		          JPanel lowerPart = new JPanel();
		          lowerPart.setAlignmentX( 0.5f );
		          lowerPart.add(rescale);
    	          lowerPart.add(cancel);
		          
		          
		          JPanel mainPanel = new JPanel();
		          mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
		          mainPanel.add(upperPart);
		          mainPanel.add(slider);
		          mainPanel.add(lowerPart);
		          mainPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));

		          setContentPane( mainPanel );
		       }

		       /**
		        * Copies the slider value into the label. It is called on every slider change and
		        * once after pack.
		        */
		       public void updateLabel()
		       {
				  label_value.setText(Integer.toString(slider.getValue()));
				  validate();
			   }
		       
		       /**
		        * Both buttons close the dialog, and only Rescale with a value above 0 sets
		        * performRescale, so 0 acts like Cancel. Closing the window leaves performRescale
		        * false.
		        */
		       public void actionPerformed( ActionEvent event )
		       {
		          dispose();
		          performRescale=false;
		          if( event.getSource() == rescale )
		          {
		        	  scale = slider.getValue();
		        	  if(scale>0) performRescale=true;
		          }
		       }
		       
		       public void stateChanged( ChangeEvent event )
		       {
		    	   updateLabel();
		       }

		       /**
		        * Returns the truncated starting factor unless Rescale was pressed, in which case
		        * it returns the slider value.
		        */
		       public float getScale()
		       {
		    	   return scale;
		       }
		       
		       public boolean performRescale()
		       {
		    	   return performRescale;
		       }
		   }
		   
	   public static class ActionRescaleAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public ActionRescaleAction( Viewer v )
		   {
		      super( "Rescale" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   if(viewer.mJCSpectrum==null) return;
			   // The spectrum decides whether rescaling is possible; if not, no dialog appears.
			   if(!viewer.mJCSpectrum.allowRescale()) return;
			          			   
			   // The viewer is passed twice: once as the dialog's owner frame and once as its back
			   // reference.
			   RescaleDialog rD = new RescaleDialog(viewer,viewer,viewer.mJCSpectrum.getScaleFactorShort());
		       rD.pack();
		       rD.updateLabel();
		       // Because the dialog is modal, show() blocks until one of its buttons disposes it.
		       rD.show();
		       
		       if(rD.performRescale())
		       {
         		   Cursor oldCursor = viewer.getCursor();
				   viewer.setCursor( new Cursor( Cursor.WAIT_CURSOR ));
				   // The new factor must be stored before rescaleImage, which then rebuilds the
				   // image.
				   viewer.mJCSpectrum.setScaleFactorShort(rD.getScale());
				   System.out.println("About to rescale "+rD.getScale());
				   viewer.mJCSpectrum.rescaleImage();
				   if(viewer.oAutoColorRescale.getState()) viewer.mJCSpectrum.rescaleColor();
				   viewer.setCursor( oldCursor );
		       }
		   }
	   }

	   public static class ActionPlayAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public ActionPlayAction( Viewer v )
		   {
		      super( "Play" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {
			   // Shows or hides the synth window; it exists only once a file has loaded.
			   if(viewer.mSynth==null) return;
			   viewer.mSynth.setVisible(!viewer.mSynth.isVisible());
		   }
	   }

	   public static class HelpAboutAction extends AbstractAction
	   {
		   private final Viewer viewer;

		   public HelpAboutAction( Viewer v )
		   {
		      super( "About" );
		      viewer = v;
		   }
		  
		   public void actionPerformed( ActionEvent e )
		   {

			   // This fixed text does not use viewerName, so the name shown here and the title
			   // must be kept in step by hand.
			   JOptionPane.showMessageDialog( viewer, 
			      "RAPP Viewer v1.04delta\n" +
			      "(C) 1999-2002 Jane Sample",
			      "About RAPP Viewer", JOptionPane.INFORMATION_MESSAGE );
		   }
	   }

}
