package io.lorlato.rules.spi;

import io.lorlato.api.SourceRange;

/** Where a detector reports; the engine hands it in. A null range means the whole file. */
public interface FindingSink {

    void finding(DetectorFinding finding);

    void limitation(String code, String detail, SourceRange where);

    void note(String code, String detail, SourceRange where);
}
