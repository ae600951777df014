// Stands in for Matisse's Glide image engine (called engine.PickerImageEngine here; not served by
// any registry). The stand-in picker draws no thumbnails of its own, so there is nothing to load.
package engine;

import com.zhihu.matisse.engine.ImageEngine;

public class PickerImageEngine implements ImageEngine {
}
