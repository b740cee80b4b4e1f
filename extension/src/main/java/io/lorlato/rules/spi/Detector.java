package io.lorlato.rules.spi;

import io.lorlato.api.CancelToken;

/** One detector of the engine: it reads a file's facts and reports through the sink. */
public interface Detector {

    DetectorDescriptor descriptor();

    void analyze(DetectorInput input, DetectorParameters params, FindingSink sink, CancelToken cancel);
}
