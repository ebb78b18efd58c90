/*
 * Passes audiogram and UCL arrays, an ear selector and a wdrc_para array, each array with its
 * length, plus a model id, to a native routine.
 */
package com.raldevo.graph.wdrc;

import android.util.Log;

public class AudGraphWdrc {

    private static final String TAG = "AudGraphWdrc";

    static {
        // Loads the native library once, when the class is initialized, before any native call can
        // run.
        System.loadLibrary("audgraph_wdrc");

    }

    public AudGraphWdrc() {
        Log.d(TAG, "Version:V1.3.0");
    }

    /**
     * Uses JY002, id 0, when no model is given.
     */
    public void AudGraph2WP(int[] aud_graph, int[] aud_UCL, int ear_LR, int[] wdrc_para) {
        // Lengths come from the arrays, so a null array throws NullPointerException before the
        // native call.
        native_AudGraph2WP_with_id(Model.JY002.getId(),
                aud_graph, aud_graph.length,
                aud_UCL, aud_UCL.length,
                ear_LR,
                wdrc_para, wdrc_para.length
        );
    }

    public void AudGraph2WP(Model model, int[] aud_graph, int[] aud_UCL, int ear_LR, int[] wdrc_para) {
        native_AudGraph2WP_with_id(model.getId(),
                aud_graph, aud_graph.length,
                aud_UCL, aud_UCL.length,
                ear_LR,
                wdrc_para, wdrc_para.length
        );
    }

    final static native void native_AudGraph2WP_with_id(
            int model_id,
            int[] aud_graph, int aud_graph_len,
            int[] aud_UCL, int aud_UCL_len,
            int ear_LR,
            int[] wdrc_para, int wdrc_para_len
    );

    public enum Model {
        JY002(0),
        JY003(1),
        JY004(2);
        private int id;

        Model(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
