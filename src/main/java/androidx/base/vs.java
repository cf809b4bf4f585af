package androidx.base;

import org.calravan.play.source.SourceDescriptor;

// SKELETON (signatures only): the live-screen work replaces this file.
public class vs {
    public static vs n0() {
        return new vs();
    }

    public String L3(String channel, SourceDescriptor descriptor) {
        return descriptor.resolvedUrl;
    }

    public void z(String url) {
    }
}
