package androidx.base;

import org.calravan.play.bean.LiveChannelModel;
import org.calravan.play.source.RemoteSourceRepository;
import org.calravan.play.source.SourceLoadResult;
import org.calravan.play.source.SourceRepository;
import org.calravan.play.ui.activity.SplashActivity;

/**
 * Started by SplashActivity on its own thread: requests the remote main config, which loads the
 * channel source (or the kept copy), and hands the update info of a loaded model to
 * checkApkUpdate.
 */
public class nt implements Runnable {
    public final SplashActivity a;

    public nt(SplashActivity activity) {
        this.a = activity;
    }

    @Override
    public void run() {
        new an<>(RemoteSourceRepository.URL).execute(new RemoteSourceRepository.MainConfigCallback(
                new RemoteSourceRepository(), new SourceRepository.LoadCallback() {
                    @Override
                    public void onLoaded(SourceLoadResult result) {
                        LiveChannelModel model = result.liveChannelModel;
                        if (model != null && model.getUpdate() != null) {
                            a.checkApkUpdate(model.getUpdate());
                        }
                    }

                    @Override
                    public void onFailed(SourceLoadResult result) {
                    }
                }));
    }
}
