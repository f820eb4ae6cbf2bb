// Stand-in: a record saved by an outside REST client that no registry serves; declaration only.
package com.MRR.NZV.NZV;

public interface NZV_2 {
    /** The record's id. */
    String NZV();
}
