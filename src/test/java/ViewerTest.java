/*
 * Drives a Viewer the way a user would: it opens files through the real JFileChooser, runs menu
 * actions on the event thread and sends mouse events to the picture, then checks the title,
 * labels, Info values and picture pixels. Test files come from Spectrograms, whose value(x, y)
 * gives the expected byte at each picture pixel. Each test gets a fresh Viewer from start, and
 * close disposes it. Modal dialogs are answered by a Swing Timer that looks through the open
 * windows while the action that showed the dialog waits on the event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* The Viewer's jobs, through its menu actions and the picture's mouse events */
public class ViewerTest {
    /**
     * The test picture's size, 64 columns by 32 rows.
     */
    static final int W = Spectrograms.W, H = Spectrograms.H;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    Viewer viewer;

    @Before
    public void start() {
        viewer = new Viewer();
    }

    @After
    public void close() {
        viewer.dispose();
    }

    /**
     * Depth-first search that lists each component before its children, so get(0) is the first
     * match in that order; c itself is never listed, which is why withDialog adds the window by
     * hand.
     */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) found.add(type.cast(k));
            if (k instanceof Container) found.addAll(all((Container) k, type));
        }
        return found;
    }

    <T> T part(Class<T> type) {
        // Throws IndexOutOfBoundsException when the content pane holds no such component, for
        // example after a file failed to open.
        return all(viewer.getContentPane(), type).get(0);
    }

    /* a menu item chosen: its action runs on the event thread */
    static void menu(Action action) throws Exception {
        // invokeAndWait returns only when the action ends, so a modal dialog keeps the caller
        // blocked until the dialog closes; the event is null, so actions run this way must not
        // read it.
        SwingUtilities.invokeAndWait(() -> action.actionPerformed(null));
    }

    /* runs the action that shows a modal dialog, and handles the dialog when it shows */
    static void withDialog(Action action, Class<? extends Component> type, java.util.function.Consumer<Component> handle)
            throws Exception {
        // A Swing Timer fires on the event thread, and a modal dialog's own event loop keeps
        // delivering its ticks while the action waits, so the dialog can be handled from here.
        Timer timer = new Timer(50, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                List<Component> parts = all(w, Component.class);
                parts.add(w);
                for (Component c : parts)
                    if (w.isShowing() && type.isInstance(c) && timer.isRunning()) {
                        // The timer is stopped before handle, because handle closes the dialog and
                        // the next tick must not find it again.
                        timer.stop();
                        handle.accept(c);
                    }
            }
        });
        timer.start();
        menu(action);
        // Stops the timer also when no dialog appeared, so it cannot catch a later test's dialog.
        timer.stop();
    }

    /* File > Open File..., picking the files in the chooser */
    void open(File... files) throws Exception {
        // Choosing files and approving closes the chooser, after which the action opens the first
        // file.
        withDialog(new Viewer.FileOpenFileAction(viewer), JFileChooser.class, c -> {
            ((JFileChooser) c).setSelectedFiles(files);
            ((JFileChooser) c).approveSelection();
        });
    }

    int pixel(int x, int y) {
        // getSpectrum(x, y, 1) gives one value from column x starting at row y; & 0xFF makes it
        // unsigned.
        return part(JCSpectrum.class).getSpectrum(x, y, 1)[0] & 0xFF;
    }

    Info info() {
        return part(JCSpectrumInfo.class).mInfo;
    }

    /* a mouse event on the centre of picture pixel (x, y) */
    void mouse(int id, int x, int y) throws Exception {
        JCSpectrumImage image = part(JCSpectrumImage.class);
        // The cast drops the fraction of the screen position.
        Point p = new Point((int) image.imageXToPix(x), (int) image.imageYToPix(y));
        SwingUtilities.invokeAndWait(
                () -> image.dispatchEvent(new MouseEvent(image, id, 0, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1)));
    }

    void drag(int x0, int y0, int x1, int y1) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y1);
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1);
    }

    /* opens f and checks the title's first line and the picture's value at (5, 7) */
    Info opened(File f, String title, int value) throws Exception {
        // value(5, 7) = (35 + 21) % 200 + 20 = 76, the usual expected pixel.
        open(f);
        assertEquals("RAPP Viewer v1.04delta : " + f.getName(), viewer.getTitle());
        // The first label of the JCSpectrum reads the content, then the size, such as "Test burst,
        // 64 x 32 pixels".
        assertEquals(title + ",  " + info().width + " x " + info().height + " pixels",
                all(part(JCSpectrum.class), JLabel.class).get(0).getText());
        assertEquals(value, pixel(5, 7));
        return info();
    }

    @Test
    public void opensFits() throws Exception {
        for (String name : new String[] { "burst.fit", "burst.fit.gz" }) {
            Info info = opened(Spectrograms.fits(dir.getRoot(), name, 8), "Test burst", Spectrograms.value(5, 7));
            assertEquals(W, info.width);
            assertEquals(H, info.height);
            // Row 0 is the top of the picture, which holds the highest frequency: 1000 + 10 × 31 =
            // 1310.
            assertEquals(1310, info.getFreq(0), 0);         // top row
            // Time column 2 times TSCAL1 0.5 is 1 s after the 12:00:00 start.
            assertEquals(12 * 3600 + 1.0, info.getTime(2), 0);
            assertEquals(Spectrograms.value(5, 7), info.getFlux(5, 7), 0);
        }
        Info info = opened(Spectrograms.fits(dir.getRoot(), "burst16.fit", 16), "Test burst", Spectrograms.value(5, 7));
        assertEquals(16, info.bitsPerPixel);
        // The 16-bit file stores value × 8 - 32768, so 76 is read as -32160 and the flux keeps
        // that stored value.
        assertEquals(Spectrograms.value(5, 7) * 8 - 32768, info.getFlux(5, 7), 0);
        // The second label holds TIME-OBS to TIME-END and CDELT1 as dt.
        assertEquals("12:00:00.000-12:00:32.000 UT,  dt = 0.5s", all(part(JCSpectrum.class), JLabel.class).get(1).getText());
    }

    @Test
    public void opensRaw() throws Exception {
        for (String name : new String[] { "p2.raw", "p2.raw.gz" }) {
            Info info = opened(Spectrograms.raw(dir.getRoot(), name, 0x2C), "Phoenix-2 RAW Data", Spectrograms.value(5, 7));
            assertEquals(W, info.width);
            // This RAW file has no frequency table, so each channel's frequency is its index.
            assertEquals(3, info.getFreq(3), 0);                  // channels
            // The start 12:30:05 plus 2 steps of 8 s.
            assertEquals(12 * 3600 + 30 * 60 + 5 + 2 * 8, info.getTime(2), 0);
            assertEquals(Spectrograms.value(5, 7), info.getFlux(5, 7), 0);
        }
        // Type 10 is a 16-bit RAW file holding value × 8 + 32768, read back as value × 8 - 32768.
        Info info = opened(Spectrograms.raw(dir.getRoot(), "aos.raw", 10), "AOS RAW Data ", Spectrograms.value(5, 7));
        assertEquals(Spectrograms.value(5, 7) * 8 - 32768, info.getFlux(5, 7), 0);
        // 64 steps of 8 s are 512 s, or 8 min 32 s after 12:30:05.
        assertEquals("12:30:05.0000-12:38:37.0000 UT,  dt = 8.0s", all(part(JCSpectrum.class), JLabel.class).get(1).getText());
    }

    @Test
    public void opensPpmAndToolkitImages() throws Exception {
        File ppm = dir.newFile("image.ppm");
        PrintWriter out = new PrintWriter(ppm);
        // A plain-text PPM with only red set, at 3 × value, where the viewer must show value(x,
        // y).
        out.println("P3\n" + W + " " + H + "\n255");
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) out.print(3 * Spectrograms.value(x, y) + " 0 0 ");
            out.println();
        }
        out.close();
        assertEquals(W, opened(ppm, "PPM image", Spectrograms.value(5, 7)).width);

        BufferedImage png = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        // One white pixel on black: 255 there and 0 just below it.
        png.setRGB(5, 7, 0xFFFFFF);
        ImageIO.write(png, "png", dir.newFile("image.png"));
        Info info = opened(new File(dir.getRoot(), "image.png"), "Toolkit Image Type", 255);
        assertEquals(H, info.height);
        assertEquals(255, info.getFlux(5, 7), 0);
        assertEquals(0, pixel(5, 8));
    }

    @Test(timeout = 60000)
    public void notASpectrogramIsReportedAndLeavesTheWindowEmpty() throws Exception {
        File folder = dir.newFolder("notes");
        // The folder holds one RAW spectrogram and one text file that cannot be read as one.
        Spectrograms.raw(folder, "phoenix.raw", 0x2C);
        File notes = new File(folder, "notes.txt");
        new PrintWriter(notes).append("not a spectrogram").close();
        List<String> told = new ArrayList<String>();          // the error messages, answered as they show
        // Records and closes every error dialog that shows while the timer runs.
        Timer answer = new Timer(50, e -> {
            for (Window w : Window.getWindows())
                for (JOptionPane pane : all(w, JOptionPane.class))
                    if (w.isShowing()) {
                        told.add("" + pane.getMessage());
                        pane.setValue(JOptionPane.OK_OPTION);
                    }
        });
        answer.start();
        // Opening a folder gives its files in no fixed order, so if the text file came first, the
        // next line moves on to the RAW file.
        open(folder);                                         // the folder's files, in any order
        if (viewer.getTitle().endsWith("notes.txt")) menu(new Viewer.FileNextFileAction(viewer));
        Robot robot = new Robot();
        // Lets the queued events settle so the RAW file is on screen before the messages are
        // cleared.
        robot.waitForIdle();                                  // phoenix.raw on screen
        told.clear();
        // With two files, next wraps round to notes.txt, which must fail to open.
        menu(new Viewer.FileNextFileAction(viewer));
        answer.stop();
        assertEquals(1, told.size());
        assertTrue(told.get(0), told.get(0).startsWith("Cannot open " + notes.getPath()));
        assertEquals("RAPP Viewer v1.04delta : notes.txt", viewer.getTitle());
        // The failed file must leave no component of the earlier file behind, while the title
        // already names the new file.
        assertEquals(0, viewer.getContentPane().getComponentCount());
        robot.waitForIdle();
        BufferedImage screen = robot.createScreenCapture(
                new Rectangle(viewer.getContentPane().getLocationOnScreen(), viewer.getContentPane().getSize()));
        // Every captured pixel must match the first, so nothing of the earlier picture is still
        // painted.
        for (int x = 0; x < screen.getWidth(); x++)
            for (int y = 0; y < screen.getHeight(); y++) assertEquals(screen.getRGB(0, 0), screen.getRGB(x, y));
    }

    @Test
    public void nextAndPreviousFileWrapRound() throws Exception {
        File a = Spectrograms.fits(dir.getRoot(), "a.fit", 8), b = Spectrograms.raw(dir.getRoot(), "b.raw", 0x2C),
                c = Spectrograms.fits(dir.getRoot(), "c.fit", 16);
        // The first chosen file is shown first, so next runs b, c, wraps to a, and previous wraps
        // back from a to c and b.
        open(a, b, c);
        String[] seen = new String[5];
        for (int i = 0; i < 3; i++) {
            menu(new Viewer.FileNextFileAction(viewer));
            seen[i] = viewer.getTitle();
        }
        menu(new Viewer.FilePreviousFileAction(viewer));
        seen[3] = viewer.getTitle();
        menu(new Viewer.FilePreviousFileAction(viewer));
        seen[4] = viewer.getTitle();
        String[] names = { "b.raw", "c.fit", "a.fit", "c.fit", "b.raw" };
        for (int i = 0; i < 5; i++) assertEquals("RAPP Viewer v1.04delta : " + names[i], seen[i]);
        // The last file shown, b.raw, must also be the one whose Info the window holds.
        assertEquals("Phoenix-2 RAW Data", info().content);
    }

    @Test
    public void mouseShowsThePositionAndRedrawsTheGraphs() throws Exception {
        // A colour slider's graph updated before any data is loaded must not keep the later file
        // from opening.
        new JCGraph(70, 50, JCGraph.VERTICAL).updateExtremaY(0, 255);   // a colour slider moved before any data
        open(Spectrograms.fits(dir.getRoot(), "burst.fit", 8));
        mouse(MouseEvent.MOUSE_MOVED, 4, 8);
        JCSpectrumInfo info = part(JCSpectrumInfo.class);
        // Row 8 of 32 adds 8 / 32 × 0.5 s = 0.125 s to column 4's 2 s.
        assertEquals("12:00:02.1250", info.lTime.getText());   // 2 s + 8 / 32 of dt
        // Row 8 from the top is row 23 from the bottom: 1000 + 10 × 23 = 1230.
        assertEquals("1230.0", info.lFreq.getText());
        assertEquals("" + Spectrograms.value(4, 8), info.lFlux.getText());
        for (JCGraph graph : all(part(JCSpectrum.class), JCGraph.class))
            for (int i = 0; i < 20; i++)
                assertEquals(graph.orientation == JCGraph.VERTICAL ? Spectrograms.value(4, i) : Spectrograms.value(i, 8),
                        graph.val_y[i], 0);

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what the click prints; the finally puts System.out back even when the click
        // throws.
        System.setOut(new PrintStream(printed, true));
        try {
            mouse(MouseEvent.MOUSE_CLICKED, 4, 8);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Test burst Time = 12:00:02.1250 Freq = 1230.0", printed.toString().trim());
    }

    @Test
    public void zoomPanAndUnzoom() throws Exception {
        open(Spectrograms.fits(dir.getRoot(), "burst.fit", 8));
        JCSpectrumImage image = part(JCSpectrumImage.class);
        // A drag from (48, 24) up to (16, 8) gives the same region as the reverse drag: 32 × 16
        // from (16, 8).
        drag(48, 24, 16, 8);                                  // either direction
        menu(new Viewer.ActionZoomAction(viewer));
        assertEquals(new Rectangle(16, 8, 32, 16), image.getView());

        // The second scroll bar in the JCSpectrum is the horizontal one; its visible amount is the
        // view's width.
        JScrollBar horizontal = all(part(JCSpectrum.class), JScrollBar.class).get(1);
        assertEquals(32, horizontal.getVisibleAmount());
        horizontal.setValue(20);
        assertEquals(new Rectangle(20, 8, 32, 16), image.getView());

        // A region in the middle of the shifted view; unzoom must widen the view around it.
        drag(28, 12, 44, 20);                                 // the middle of the view
        menu(new Viewer.ActionUnzoomAction(viewer));
        Rectangle wider = image.getView();
        assertTrue(wider.x < 20 && wider.width > 32 && wider.height > 16);

        menu(new Viewer.ActionUnzoomAllAction(viewer));
        // The full view is the picture's size, 64 × 32, while getRoi gives 63 × 31 without a
        // region.
        assertEquals(new Rectangle(0, 0, W, H), image.getView());
    }

    @Test
    public void backgroundSubtractsEachLinesMeanOverTheRegion() throws Exception {
        for (int bits : new int[] { 8, 16 }) {
            open(Spectrograms.fits(dir.getRoot(), "burst" + bits + ".fit", bits));
            // The region is column 10 in every row, so each row's mean is value(10, y), and
            // results below 0 stay at 0.
            drag(10, 0, 10, H - 1);                           // the region is column 10
            menu(new Viewer.ActionBackgroundAction(viewer));
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++)
                    assertEquals(Math.max(0, Spectrograms.value(x, y) - Spectrograms.value(10, y)), pixel(x, y));
        }
        // With this option on, the background is taken off at open time, over the whole picture's
        // region of 63 columns, 0 to 62, matching the sum below.
        viewer.oBackground.setState(true);                   // on open, over the whole picture
        open(Spectrograms.fits(dir.getRoot(), "auto.fit", 8));
        long sum = 0;
        for (int x = 0; x < W - 1; x++) sum += Spectrograms.value(x, 3);
        assertEquals(Math.max(0, Spectrograms.value(40, 3) - Math.round(sum / (W - 1.0))), pixel(40, 3));
    }

    @Test
    public void shiftChannelMovesTheRegionsChannelsToTheBottom() throws Exception {
        open(Spectrograms.fits(dir.getRoot(), "burst.fit", 8));
        float freq4 = info().getFreq(4);
        // The region holds rows 4 to 6; shift moves them to the last three rows, so row 7 moves up
        // to row 4.
        drag(0, 4, 20, 6);
        menu(new Viewer.ActionShiftAction(viewer));
        for (int x = 0; x < W; x++) {
            assertEquals(Spectrograms.value(x, 7), pixel(x, 4));
            assertEquals(Spectrograms.value(x, 4), pixel(x, H - 3));
            assertEquals(Spectrograms.value(x, 6), pixel(x, H - 1));
        }
        // The frequency axis moves with the channels, so row 4's frequency is now found at H - 3.
        assertEquals(freq4, info().getFreq(H - 3), 0);
    }

    @Test
    public void integrateAveragesRunsAsWideAsTheRegion() throws Exception {
        open(Spectrograms.fits(dir.getRoot(), "burst.fit", 8));
        // A drag from column 0 to 5 makes a region 5 wide, so columns are averaged in runs of 5.
        drag(0, 0, 5, 3);
        menu(new Viewer.ActionIntegrateAction(viewer));
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < 60; x++) {
                int sum = 0;
                for (int i = x / 5 * 5; i < x / 5 * 5 + 5; i++) sum += Spectrograms.value(i, y);
                // For row 0, columns 0 to 4 hold 20, 27, 34, 41 and 48, summing to 170, so each
                // shows 34.
                assertEquals(Math.round(sum / 5.0), pixel(x, y));
            }
            // 64 columns hold 12 runs of 5, covering 0 to 59; the last 4 columns are left as they
            // are.
            assertEquals(Spectrograms.value(62, y), pixel(62, y));   // the last, shorter run stays
        }
    }

    @Test(timeout = 60000)
    public void rescaleChangesTheScaleOf16BitDataOnly() throws Exception {
        open(Spectrograms.fits(dir.getRoot(), "burst.fit", 8));
        // For 8-bit data the action shows no dialog, so menu returns at once and the pixels stay.
        menu(new Viewer.ActionRescaleAction(viewer));     // no dialog for 8 bit
        assertEquals(Spectrograms.value(5, 7), pixel(5, 7));

        open(Spectrograms.fits(dir.getRoot(), "burst16.fit", 16));
        // The stored value × 8 - 32768 divided by a scale of 16 shows value / 2, such as 76 → 38.
        withDialog(new Viewer.ActionRescaleAction(viewer), Viewer.RescaleDialog.class, c -> {
            ((Viewer.RescaleDialog) c).slider.setValue(16);
            ((Viewer.RescaleDialog) c).rescale.doClick();
        });
        for (int x = 0; x < W; x++) assertEquals(Spectrograms.value(x, 7) / 2, pixel(x, 7));
        assertEquals(16, part(JCSpectrum.class).getScaleFactorShort(), 0);
    }

    @Test
    public void colorRescaleKeepColorscaleAndPalettes() throws Exception {
        File f = Spectrograms.fits(dir.getRoot(), "burst.fit", 8);
        open(f);
        drag(16, 8, 24, 12);
        menu(new Viewer.ActionZoomAction(viewer));
        // Colour rescale takes the minimum and maximum of the zoomed view, columns 16 to 23 and
        // rows 8 to 11.
        menu(new Viewer.ColorRescaleAction(viewer));
        int min = 255, max = 0;
        for (int y = 8; y < 12; y++)
            for (int x = 16; x < 24; x++) {
                min = Math.min(min, Spectrograms.value(x, y));
                max = Math.max(max, Spectrograms.value(x, y));
            }
        JCSpectrum spectrum = part(JCSpectrum.class);
        assertEquals(min, spectrum.getMinColorValue());
        assertEquals(max, spectrum.getMaxColorValue());

        // Menu 2 holds the palette radio items; the one named like the second palette is clicked.
        for (JRadioButtonMenuItem item : all(viewer.getJMenuBar().getMenu(2).getPopupMenu(), JRadioButtonMenuItem.class))
            if (item.getText().equals(Palette.getNames()[1])) item.doClick();
        JCSpectrumImage image = part(JCSpectrumImage.class);
        BufferedImage shown = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        image.paint(shown.getGraphics());
        // The shown pixel must be the second palette, stretched to the new min and max, at
        // value(20, 10).
        assertEquals(Palette.getPalette(Palette.getNames()[1], min, max).getRGB(Spectrograms.value(20, 10)),
                shown.getRGB((int) image.imageXToPix(20), (int) image.imageYToPix(10)));

        viewer.oKeepColorscale.setState(true);
        // With one file open, next shows the same file again, which must keep the scale because of
        // the option.
        menu(new Viewer.FileNextFileAction(viewer));
        assertEquals(min, part(JCSpectrum.class).getMinColorValue());
        assertEquals(max, part(JCSpectrum.class).getMaxColorValue());

        viewer.oKeepColorscale.setState(false);
        viewer.oAutoColorRescale.setState(true);
        menu(new Viewer.FileNextFileAction(viewer));
        assertEquals(255, part(JCSpectrum.class).getMaxColorValue());
        menu(new Viewer.ActionUnzoomAllAction(viewer));
        // The whole picture spans 20 to 219, the full range of (7x + 3y) % 200 + 20.
        assertEquals(20, part(JCSpectrum.class).getMinColorValue());
        assertEquals(219, part(JCSpectrum.class).getMaxColorValue());
    }

    @Test
    public void printRendersTheWindowOnOnePage() throws Exception {
        open(Spectrograms.fits(dir.getRoot(), "burst.fit", 8));
        Printable printable = new ComponentPrintable(viewer.getContentPane());
        BufferedImage page = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        PageFormat format = new PageFormat();
        // Page 0 is printed, and a pixel just inside the imageable area is not black, so something
        // was drawn.
        assertEquals(Printable.PAGE_EXISTS, printable.print(page.getGraphics(), format, 0));
        assertNotEquals(0, page.getRGB((int) format.getImageableX() + 5, (int) format.getImageableY() + 5) & 0xFFFFFF);
        // A second page does not exist.
        assertEquals(Printable.NO_SUCH_PAGE, printable.print(page.getGraphics(), format, 1));
    }
}
