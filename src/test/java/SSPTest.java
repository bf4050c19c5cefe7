/*
 * Drives the SSP_ plug-in through IJ.runPlugIn on synthetic 8×8 CT stacks, captures what it prints
 * to standard output and reads back the plot window it opens. serie builds the stack, esegui makes
 * it the temporary current image and swaps System.out around the run, and profilo fetches the
 * resulting plot by its title. chiudi closes every window after each test, so a title lookup in
 * the next test finds only that test's plot.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.measure.Calibration;
import ij.process.ShortProcessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/** The jobs of SSP_, run as ImageJ runs the plug-in; with no ImageJ window its messages go to standard output. */
public class SSPTest {
    /**
     * A 20-slice profile peaking at 1000 HU; the half maximum 500 is crossed at 7.25 (between 400
     * and 800) and at 11.75, a width of 4.5 slices, which at 0.5 mm spacing gives the expected
     * 2.25 mm.
     */
    static final float[] HU = {0,0,0,0,0,0,100,400,800,1000,1000,800,400,100,0,0,0,0,0,0};

    /** A signed CT series 0.5 mm apart as ImageJ's DICOM reader opens it: pixels shifted by 32768, intercept -1024. */
    static ImagePlus serie(boolean conPosizione) {
        ImageStack stack = new ImageStack(8, 8);
        for (int i = 0; i < HU.length; i++) {
            ShortProcessor ip = new ShortProcessor(8, 8);
            // The stored value is HU + 33792, so removing 32768 and applying the -1024 intercept
            // gives back the HU value.
            ip.set(HU[i] + 32768 + 1024);
            stack.addSlice("IM" + i + ".dcm\n"
                + (conPosizione ? "0020,1041  Slice Location: " + (50 - i * 0.5) + "\n" : "")
                + "0028,0030  Pixel Spacing: 0.7\\0.7\n0028,1052  Rescale Intercept: -1024\n0028,1053  Rescale Slope: 1\n", ip);
        }
        ImagePlus imp = new ImagePlus("CT", stack);
        // The calibrated value is raw - 33792, so ImageJ's calibrated gray values equal the HU
        // array.
        imp.getCalibration().setFunction(Calibration.STRAIGHT_LINE, new double[] {-32768 - 1024, 1}, "Gray Value");
        imp.setRoi(2, 2, 4, 4);
        return imp;
    }

    static String esegui(ImagePlus imp) throws Exception {
        WindowManager.setTempCurrentImage(imp);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured as UTF-8 and decoded the same way, so the accented Italian messages
        // compare correctly.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            IJ.runPlugIn("SSP_", "");
        } finally {
            // Restored even if the plug-in throws, so later tests print normally and do not
            // inherit this image.
            System.setOut(out);
            WindowManager.setTempCurrentImage(null);
        }
        return buf.toString("UTF-8");
    }

    /** The plot of the first run in a test. */
    static Plot profilo() {
        return ((PlotWindow) WindowManager.getImage("Profilo di sensibilit\u00e0 di strato").getWindow()).getPlot();
    }

    @After
    public void chiudi() {
        WindowManager.closeAllWindows();
    }

    @Test
    public void spessoreEProfiloInHU() throws Exception {
        String out = esegui(serie(true));
        assertTrue(out, out.contains("Lo spessore di strato ricavato dalla SSP \u00e8 di 2.25 mm"));
        assertFalse(out, out.contains("Incremento di strato non trovato"));
        Plot plot = profilo();
        assertArrayEquals(HU, plot.getYValues(), 0.01f);
        // X values are in mm from the first slice: index 9 times 0.5 mm is 4.5.
        assertEquals(4.5f, plot.getXValues()[9], 0.001f);
    }

    @Test
    public void ovaleSenzaSelezioneEMedieNegative() throws Exception {
        // (2,2) lies outside the oval; header values that hold "00": Slice Location -1002.5, Rescale Intercept -1000
        ImagePlus ovale = serie(true);
        ImageStack s = ovale.getStack();
        for (int i = 1; i <= HU.length; i++) {
            s.getProcessor(i).set(2, 2, 0);
            s.setSliceLabel(s.getSliceLabel(i).replace(": 49", ": -1002").replace("-1024", "-1000"), i);
        }
        ovale.setRoi(new OvalRoi(2, 2, 4, 4));
        assertTrue(esegui(ovale).contains("\u00e8 di 2.25 mm"));
        float[] y = profilo().getYValues();
        // Both expectations are HU plus 24, the gap between intercepts -1000 and -1024, and match
        // the unaltered means, so the zeroed corner outside the oval does not enter the average.
        assertEquals(24, y[0], 0.01f);
        assertEquals(1024, y[9], 0.01f);
        ImagePlus intera = serie(true);
        intera.deleteRoi();
        assertTrue(esegui(intera).contains("\u00e8 di 2.25 mm"));
        ImagePlus negativa = serie(true);
        negativa.setStack(negativa.getStack().convertToFloat());
        // Every pixel becomes HU - 6208, so all slice means are negative.
        for (int i = 1; i <= HU.length; i++) negativa.getStack().getProcessor(i).subtract(40000);
        assertTrue(esegui(negativa).contains("\u00e8 di 2.25 mm"));
    }

    @Test
    public void profiloNonMisurabile() throws Exception {
        ImagePlus corta = serie(true);
        // A two-slice stack is rejected before any profile is measured.
        assertTrue(esegui(new ImagePlus("CT", corta.getStack().crop(0, 0, 0, 8, 8, 2))).contains("almeno 10 strati"));
        // Twelve slices pass the ten-slice minimum, but from slice 0 the profile never falls back
        // below 500 (slice 11 is 800), and from slice 8 it starts at 800, so one half-maximum
        // crossing is missing either way.
        for (int z : new int[] {0, 8}) {
            String out = esegui(new ImagePlus("CT", corta.getStack().crop(0, 0, z, 8, 8, 12)));
            assertTrue(out, out.contains("mezzo massimo"));
            assertFalse(out, out.contains("Lo spessore"));
        }
    }

    @Test
    public void senzaPosizioneLarghezzaInStrati() throws Exception {
        String out = esegui(serie(false));
        assertTrue(out, out.contains("Incremento di strato non trovato"));
        // Without slice locations, the 4.5-slice width is reported unscaled as 4.50.
        assertTrue(out, out.contains("\u00e8 di 4.50 mm"));
    }

    @Test
    public void senzaImmagine() throws Exception {
        String out = esegui(null);
        assertTrue(out, out.contains("There are no images open"));
    }

    @Test
    public void selezioneLineare() throws Exception {
        ImagePlus imp = serie(true);
        imp.setRoi(new Line(1, 1, 6, 6));
        String out = esegui(imp);
        assertTrue(out, out.contains("This command does not work with line selections."));
        assertFalse(out, out.contains("Lo spessore"));
        // The plot is looked up by its title; null means no profile window was opened.
        assertNull(WindowManager.getImage("Profilo di sensibilit\u00e0 di strato"));
    }
}
