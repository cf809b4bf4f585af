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
public class MainConfigRequest implements Runnable {
    public final SplashActivity activity;

    public MainConfigRequest(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        new GetRequest<String>(RemoteSourceRepository.URL).execute(new RemoteSourceRepository.MainConfigCallback(
                new RemoteSourceRepository(), new SourceRepository.LoadCallback() {
                    @Override
                    public void onLoaded(SourceLoadResult result) {
                        LiveChannelModel model = result.liveChannelModel;
                        if (model != null && model.getUpdate() != null) {
                            activity.checkApkUpdate(model.getUpdate());
                        }
                    }

                    @Override
                    public void onFailed(SourceLoadResult result) {
                    }
                }));
    }
}
