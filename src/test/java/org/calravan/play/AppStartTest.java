package org.calravan.play;

import static org.junit.Assert.assertNotNull;

import com.orhanobut.hawk.Hawk;

import org.calravan.play.base.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appSetsUpContextAndHawk() {
        assertNotNull(App.instance);
        Hawk.put("k", 1);
        assertNotNull(Hawk.get("k"));
    }
}
