/*
 * Decides from collected speed samples whether the connection can sustain 1080P (75th percentile
 * at least 1200 kbps), keeping the verdict in a static flag and in Hawk so it survives restarts.
 * Samples come from addSample, evaluateFhdCapability reads a snapshot of them, and clearSamples
 * starts over.
 */
package org.calravan.play.source;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 网络品质门：按采到的网速样本判断是否达 1080P 阈值，结论持久化到 Hawk。
 * 异常全静默。
 */
public final class NetworkQualityGate {

    private static final String TAG = "P2P-LIVE";

    // 达 1080P 的最低速率（kbps）。
    public static final double FHD_MIN_KBPS = 1200.0;
    // 至少采到几个样本才下结论。
    private static final int MIN_SAMPLES = 3;
    private static final String HAWK_KEY = "net_quality_fhd_capable";

    private static final List<Double> samples = Collections.synchronizedList(new ArrayList<Double>());

    private static volatile boolean fhdCapable = false;

    static {
        try {
            // Restores the last persisted verdict when the class loads; false if none was saved.
            fhdCapable = Hawk.get(HAWK_KEY, false);
        } catch (Throwable ignore) { }
    }

    /** 用已采样本算结论。样本不足时不改结论，沿用上次。 */
    public static void evaluateFhdCapability() {
        List<Double> snap;
        synchronized (samples) { snap = new ArrayList<Double>(samples); }
        if (snap.size() < MIN_SAMPLES) {
            return;
        }
        Collections.sort(snap);
        // 以 75 分位样本判定是否达阈值。
        double p75 = snap.get(Math.min(snap.size() - 1, (int) (snap.size() * 0.75)));
        boolean capable = p75 >= FHD_MIN_KBPS;
        fhdCapable = capable;
        try { Hawk.put(HAWK_KEY, capable); } catch (Throwable ignore) { }
    }

    public static boolean isFhdCapable() { return fhdCapable; }

    /** 采样入口：只收正值。 */
    public static void addSample(double kbpsValue) {
        if (kbpsValue > 0) samples.add(kbpsValue);
    }

    /** 清空样本。 */
    public static void clearSamples() {
        samples.clear();
    }
}
