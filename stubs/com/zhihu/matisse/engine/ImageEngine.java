// Stands in for Matisse's ImageEngine (com.zhihu.matisse.engine, not served by any registry). The
// stand-in picker draws no thumbnails of its own, so it asks nothing of the engine.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
