// Stand-in: the callback type of an outside REST client that no registry serves; declaration only.
package com.MRR.NZV.NZV.NZV;

public interface HUI {
    /** The request succeeded. */
    void NZV();

    /** The request failed. */
    void NZV(Throwable error);
}
