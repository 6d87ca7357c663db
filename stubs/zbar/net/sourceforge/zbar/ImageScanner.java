package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stand-in for ZBar's scanner, handing the decoding on to ZXing. ZXing reads every row and column,
 * so the density settings are accepted and change nothing.
 */
public class ImageScanner {
    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet();

    /**
     * Ignores every setting, unlike ZBar, which applies it to the scanner.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /**
     * Returns how many symbols the frame holds (0 or 1 here); getResults() gives their data.
     */
    public int scanImage(Image image) {
        results = new SymbolSet();
        if (!"Y800".equals(image.format) || image.data == null) {
            return 0;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width,
                image.height, 0, 0, image.width, image.height, false);
        try {
            // Decodes at most one code per frame; ZBar can return several.
            results.symbols.add(new Symbol(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
        } catch (NotFoundException e) {
            return 0;
        } finally {
            reader.reset();
        }
        return results.symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
