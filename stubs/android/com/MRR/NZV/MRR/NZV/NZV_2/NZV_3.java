// Stand-in: a response callback of an outside REST client that no registry serves; declaration only.
package com.MRR.NZV.MRR.NZV.NZV_2;

public interface NZV_3 {
    void NZV(String response);

    void NZV(Throwable error);
}
