/*
 * Stand-in for the WDRC native library libaudgraph_wdrc.so (com.raldevo.graph.wdrc.AudGraphWdrc):
 * turns an audiogram into wide-dynamic-range-compression parameters by one simple rule per model.
 *
 * Input: aud_graph[0..6] = hearing thresholds T in dB HL at 125,250,500,1000,2000,4000,8000 Hz;
 * aud_UCL[0..3] = discomfort levels at 500..4000 Hz (the app fills only those four). A band below
 * 500 Hz takes the 500 Hz UCL, 8000 Hz takes the 4000 Hz one; a UCL not above T counts as not
 * measured and is taken as 120 dB (top of the audiometer scale). ear_LR does not change the rule.
 * Output: wdrc_para[4*b + k] for band b = 0..6 (28 ints):
 *   k=0 gain G (dB), by model:  0 (JY002) half-gain rule        G = T/2
 *                               1 (JY003) one-third-gain rule   G = T/3
 *                               2 (JY004) POGO                  G = T/2 - 10 (125, 250 Hz), - 5 (500 Hz)
 *   k=1 compression kneepoint K (dB SPL input), chosen so that a 100 dB input comes out at MPO:
 *       K = (MPO - G - 100/CR) / (1 - 1/CR), or MPO - G when CR = 1; limited to 20..100
 *   k=2 compression ratio CR x100 = 100 dB (normal dynamic range) / (UCL - T), limited to 1.00..4.00
 *   k=3 maximum output MPO (dB SPL) = UCL - 5
 * G is never negative. Unknown model ids use model 0's rule.
 */
#include <jni.h>

static int clampi(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }

static int gain_for(int model, int band, int t) {
    int g;
    if (model == 1) {
        g = t / 3;
    } else if (model == 2) {
        g = t / 2 - (band <= 1 ? 10 : (band == 2 ? 5 : 0));
    } else {
        g = t / 2;
    }
    return g < 0 ? 0 : g;
}

JNIEXPORT void JNICALL Java_com_raldevo_graph_wdrc_AudGraphWdrc_native_1AudGraph2WP_1with_1id(
        JNIEnv *env, jclass clazz, jint model_id, jintArray aud_graph, jint aud_graph_len,
        jintArray aud_UCL, jint aud_UCL_len, jint ear_LR, jintArray wdrc_para, jint wdrc_para_len) {
    jint t[7] = {0}, u[7] = {0}, out[28] = {0};
    int n = clampi(aud_graph_len, 0, 7), m = clampi(aud_UCL_len, 0, 7);
    int outLen = clampi(wdrc_para_len, 0, 28), b;
    (*env)->GetIntArrayRegion(env, aud_graph, 0, n, t);
    (*env)->GetIntArrayRegion(env, aud_UCL, 0, m, u);
    for (b = 0; b < 7; b++) {
        int T = clampi(t[b], 0, 120);
        int ui = clampi(b - 2, 0, 3);
        int ucl = ui < m ? u[ui] : 0;
        int range, g, cr100, mpo, knee;
        if (ucl <= T) ucl = 120;
        range = ucl - T > 1 ? ucl - T : 1;
        g = gain_for(model_id, b, T);
        cr100 = clampi(10000 / range, 100, 400);
        mpo = ucl - 5;
        if (cr100 == 100) {
            knee = mpo - g;
        } else {
            knee = (mpo - g - 10000 / cr100) * cr100 / (cr100 - 100);
        }
        out[4 * b] = g;
        out[4 * b + 1] = clampi(knee, 20, 100);
        out[4 * b + 2] = cr100;
        out[4 * b + 3] = mpo;
    }
    (*env)->SetIntArrayRegion(env, wdrc_para, 0, outLen, out);
}
