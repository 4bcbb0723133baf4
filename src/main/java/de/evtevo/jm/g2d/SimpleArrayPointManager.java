/*
 * Subclass of ArrayPointManager whose three constructors forward to its five-argument constructor.
 * Where omitted, the expected point count defaults to 0 and the block size to MIN_BLOCKSIZE, and
 * the last argument is always false.
 */
package de.evtevo.jm.g2d;

public class SimpleArrayPointManager<F, LF> extends ArrayPointManager<F, LF> {
	public SimpleArrayPointManager(Class<F> pointFeatureClass, Class<LF> lineFeatureClass) {
		super(pointFeatureClass, lineFeatureClass, 0, MIN_BLOCKSIZE, false);
	}

	public SimpleArrayPointManager(Class<F> pointFeatureClass, Class<LF> lineFeatureClass, int expectedPointCount) {
		super(pointFeatureClass, lineFeatureClass, expectedPointCount, MIN_BLOCKSIZE, false);
	}

	public SimpleArrayPointManager(Class<F> pointFeatureClass, Class<LF> lineFeatureClass, int expectedPointCount, int blocksize) {
		super(pointFeatureClass, lineFeatureClass, expectedPointCount, blocksize, false);
	}
}
