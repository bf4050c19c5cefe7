/*
 * An ImageJ plugin that measures the slice sensitivity profile of the current stack. It reads the
 * rescale intercept and slice locations from the labels of slices 2 and 3, takes the mean inside
 * the current selection on every slice, shifts the means to HU and plots them against z. It then
 * takes a background from the first and last five slices and finds the half-maximum level. It
 * interpolates the two half-maximum crossings and reports their distance in mm.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.plugin.PlugIn;
import ij.plugin.filter.Analyzer;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Rectangle;

public class SSP_ implements PlugIn {
ImagePlus imp;
ImageProcessor ip;
public SSP_()
{
    // The image is captured when the plugin is constructed, so run checks it for null before using
    // it.
    imp = WindowManager.getCurrentImage();
    if (imp != null) ip = imp.getProcessor();
     }



/**
 * Returns the trimmed text between the first occurrence of the lower marker and the next upper
 * marker after it, or "" when s is null or either marker is absent. For example, "Slice Location:
 * 12.5\n" with "Slice Location:" and "\n" gives "12.5".
 */
public String ExtractInfo(String s, String limite_inferiore, String limite_superiore)
{
   int lunghezza_limite_inferiore = limite_inferiore.length();

   String risultato ="";
   if (s != null)

       {
  int inizio = s.indexOf(limite_inferiore);
  int fine =  s.indexOf(limite_superiore, inizio);

       if ( ( inizio >= 0) && ( fine >= 0))

       {

           risultato = s.substring(inizio + lunghezza_limite_inferiore, fine).trim();

       }

       }

return risultato;

}


/**
 * Returns the mean of the bounding rectangle plus mask on every slice, in stack order. Each slice
 * also adds a row to the results table. Returns null when the results counter cannot be reset.
 */
public float[] getZAxisProfile(Roi roi, double minThreshold, double maxThreshold) {
        ImageStack stack = imp.getStack();
        int projDepth = stack.getSize();
        float[] values = new float[projDepth];
        Rectangle r = roi!=null ? roi.getBoundingRect() : null;
        ImageProcessor mask = imp.getMask();

        Calibration cal = imp.getCalibration().copy();
        // With density calibration off, the means stay in raw stored units, and run converts them
        // to HU afterwards.
        cal.disableDensityCalibration();
        Analyzer analyzer = new Analyzer(imp);
        int measurements = Analyzer.getMeasurements();
        if (!Analyzer.resetCounter())
                return null;
        for (int i=1; i<=projDepth; i++) {
                ImageProcessor ip2 = stack.getProcessor(i);
                if (minThreshold!=ImageProcessor.NO_THRESHOLD)
                        ip2.setThreshold(minThreshold, maxThreshold, ImageProcessor.NO_LUT_UPDATE);
                ip2.setRoi(r);
                ip2.setMask(mask);
                ImageStatistics stats = ImageStatistics.getStatistics(ip2, measurements, cal);
                analyzer.saveResults(stats, roi);
                values[i-1] = (float)stats.mean;
        }
        return values;
}
public void run(String arg) {
  float []Values, zpos, Valori_HU;
  double minThreshold, maxThreshold;

  if (imp == null)
  {
    IJ.noImage();
    return;
  }
  int StackSize=imp.getStackSize();
  // The background uses five slices from each end, so fewer than ten slices would make the two
  // groups overlap or run out of range.
  if (StackSize<10)
  {
    IJ.error("SSP", "La SSP richiede almeno 10 strati: il fondo \u00e8 la media dei primi 5 e degli ultimi 5");
    return;
  }
  ImageStack stack= imp.getStack();


  String DICOM_Intestazione_d2 = stack.getSliceLabel(2);
  String Pixel_Spacing_str= ExtractInfo(DICOM_Intestazione_d2 , "Pixel Spacing:", "\\");
  double  Pixel_Spacing;
  if (Pixel_Spacing_str != "")
           Pixel_Spacing=Double.parseDouble(Pixel_Spacing_str);
       else Pixel_Spacing=1.0f;
  String Rescale_Intercept_str= ExtractInfo(DICOM_Intestazione_d2 , "Rescale Intercept:", "\n");
  float  Rescale_Intercept;
      if (Rescale_Intercept_str != "")
           Rescale_Intercept=(float)Double.parseDouble(Rescale_Intercept_str);
       else Rescale_Intercept=0.0f;

  String Slice_Location0_str= ExtractInfo(DICOM_Intestazione_d2 , "Slice Location:", "\n");
  float  Slice_Location0;
  if (Slice_Location0_str != "")
           Slice_Location0=(float)Double.parseDouble(Slice_Location0_str);
       else Slice_Location0=1.0f;

  String DICOM_Intestazione_d3 = stack.getSliceLabel(3);
  String Slice_Location1_str= ExtractInfo(DICOM_Intestazione_d3 , "Slice Location:", "\n");
  float  Slice_Location1;
  if (Slice_Location1_str != "")
           Slice_Location1=(float)Double.parseDouble(Slice_Location1_str);
   else Slice_Location1=1.0f;

  // The absolute difference between the slice 2 and slice 3 locations is used as the spacing for
  // every slice. A zero spacing falls back to 1, so positions become slice indices.
  float SliceDistance=Slice_Location1-Slice_Location0;
  if (SliceDistance<0.0f) SliceDistance=-SliceDistance;
  if (SliceDistance==0.0f)
          {
          SliceDistance=1;
          IJ.write("Incremento di strato non trovato");
          }

  Roi roi =imp.getRoi();
  if (roi!=null && roi.getType() >=5) {
		IJ.showMessage("ZAxisProfiler", "This command does not work with line selections.");
		return;
	}


  // When no threshold is set, this is NO_THRESHOLD, and the profile then skips thresholding.
  minThreshold=ip.getMinThreshold();
  maxThreshold=ip.getMaxThreshold();
 Values= getZAxisProfile(roi,minThreshold,maxThreshold);
 if (Values==null) return;


   zpos = new float[StackSize];
   Valori_HU = new float[StackSize];
for (int i = 0; i < StackSize; i++)
        {
        zpos[i]=i*SliceDistance;
        // For example, a mean of 33768 with an intercept of -1024 gives 33768-32768-1024 = -24 HU.
        Valori_HU[i]=Values[i]-32768.0f+Rescale_Intercept;
        }

  PlotWindow plot = new PlotWindow("Profilo di sensibilit\u00e0 di strato","mm","<HU>", zpos, Valori_HU);

  plot.draw();

  if (SliceDistance==1) IJ.write("Incremento di strato non trovato");
  float  max_V=Values[0];
  for (int i = 0; i < StackSize; i++)
      {
          if (Values[i] > max_V) max_V= Values[i];

      }

float avg_fondo;

  // background level: mean of the first five and last five slices
  avg_fondo=0.0f;
for (int i = 0; i < 5; i++)
      {
        avg_fondo=avg_fondo+Values[i]+Values[StackSize-1-i];
      }
  avg_fondo=avg_fondo/10;
  float diff_max_ini= max_V-avg_fondo;
  diff_max_ini=diff_max_ini/2.0f;

  // For example, a background of 100 and a maximum of 300 give a half maximum of 200.
  float Mezzo_Massimo=diff_max_ini+avg_fondo;
  int j=0;
  // With both ends below the half maximum, the scans below stop inside the array, so j-1 and j+1
  // stay valid indices.
  if (Values[0]>=Mezzo_Massimo || Values[StackSize-1]>=Mezzo_Massimo)
  {
    IJ.error("SSP", "Il profilo non scende sotto il mezzo massimo ai bordi dello stack: FWHM non misurabile");
    return;
  }

  // half-maximum crossings, linearly interpolated between neighbouring slices
  while (( Values[j] < Mezzo_Massimo)  )
            {j++;
            }
  // j is the first slice at or above half maximum. With Values[j-1]=150, Values[j]=250 and a half
  // maximum of 200, the crossing falls at index j-0.5.
  float FWHM_posizione1=(j-1)+(Mezzo_Massimo- Values[j-1])/( Values[j]- Values[j-1]);
  j= StackSize-1;
  while (( Values[j] < Mezzo_Massimo)  )
            {j--;
            }
  // This mirrors the left crossing, scanning inward from the last slice.
  float FWHM_posizione2=(j+1)-(Mezzo_Massimo- Values[j+1])/( Values[j]- Values[j+1]);
  float SSP_FWHM=FWHM_posizione2-FWHM_posizione1;
  // The width is in slice indices, and multiplying by the spacing converts it to mm.
  SSP_FWHM= SSP_FWHM*SliceDistance;
  IJ.write("Lo spessore di strato ricavato dalla SSP \u00e8 di "+ IJ.d2s(SSP_FWHM,2)+" mm");


}
}
