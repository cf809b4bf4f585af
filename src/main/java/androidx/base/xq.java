package androidx.base;

import org.calravan.play.source.SourceDescriptor;

// SKELETON (signatures only): the quick-play work replaces this file.
public class xq {
    public static final xq a = new xq();

    public void U(SourceDescriptor descriptor) {
    }

    public CharSequence g() {
        return "";
    }

    public int q() {
        return 0xFFFFFFFF;
    }

    public boolean r() {
        return false;
    }

    public void l(String tag, String event, boolean detail) {
    }

    public CharSequence c() {
        return "";
    }
}
