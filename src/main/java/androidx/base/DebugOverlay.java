package androidx.base;

import android.content.pm.PackageInfo;

import org.calravan.play.base.App;
import org.calravan.play.source.SourceDescriptor;

import java.util.LinkedList;

/**
 * The debug overlay of the player screens: it keeps the last planned source and the latest
 * events, gives them back as the debug text, and holds the detail/short display mode.
 */
public class DebugOverlay {
    public static final DebugOverlay INSTANCE = new DebugOverlay();

    /** Number of events kept for the debug text. */
    public static final int MAX_EVENTS = 8;

    /** Detail mode: the debug text lists every kept event; short mode shows the newest only. */
    public boolean detail = false;
    public SourceDescriptor lastDescriptor;
    public final LinkedList<String> events = new LinkedList<>();

    /** Records the source a screen is about to play. */
    public synchronized void setSource(SourceDescriptor descriptor) {
        lastDescriptor = descriptor;
    }

    /** The debug text: the last planned source, then the kept events. */
    public synchronized CharSequence text() {
        StringBuilder text = new StringBuilder();
        SourceDescriptor descriptor = lastDescriptor;
        if (descriptor == null) {
            text.append("source=none");
        } else {
            text.append("source=").append(descriptor.sourceType == null ? "" : descriptor.sourceType.name())
                    .append(" route=").append(descriptor.route)
                    .append(" level=").append(descriptor.supportLevel == null ? "" : descriptor.supportLevel.name());
            if (detail) {
                text.append("\nurl=").append(SourcePolicy.maskUrl(descriptor.resolvedUrl))
                        .append("\nprobe=").append(descriptor.probeResult)
                        .append(" message=").append(descriptor.message);
            }
        }
        if (!events.isEmpty()) {
            if (detail) {
                for (String event : events) {
                    text.append('\n').append(event);
                }
            } else {
                text.append('\n').append(events.getLast());
            }
        }
        return text;
    }

    /** Colour of the debug text. */
    public int textColor() {
        return 0xFFFFFFFF;
    }

    /** True in detail mode. */
    public boolean isDetail() {
        return detail;
    }

    /** Switches between detail and short mode. */
    public synchronized void toggleDetail() {
        detail = !detail;
    }

    /**
     * Keeps one event for the debug text, dropping the oldest past MAX_EVENTS. An event marked
     * detailOnly is kept only in detail mode.
     */
    public synchronized void addEvent(String tag, String event, boolean detailOnly) {
        if (detailOnly && !detail) return;
        events.add(tag + " " + event);
        while (events.size() > MAX_EVENTS) {
            events.removeFirst();
        }
    }

    /** The version text: versionName and versionCode of the app, or "" before the app is up. */
    public CharSequence versionText() {
        if (App.instance == null) return "";
        try {
            PackageInfo info = App.instance.getPackageManager().getPackageInfo(App.instance.getPackageName(), 0);
            return "v" + info.versionName + " (" + info.versionCode + ")";
        } catch (Throwable t) {
            return "";
        }
    }
}
