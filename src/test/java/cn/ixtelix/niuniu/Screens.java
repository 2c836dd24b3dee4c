package cn.ixtelix.niuniu;

import android.app.Activity;
import android.content.Intent;

import cn.ixtelix.niuniu.content.AccountManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens a test opens. After the test they are closed and the app signs out, so no later test
 * hears their events or finds the account; clicks are let through before and after (TestSupport.enableClicks).
 */
public class Screens extends ExternalResource {

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The screen created, started and resumed. */
    public <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen;
    }

    @Override
    protected void before() throws Exception {
        TestSupport.enableClicks();
    }

    @Override
    protected void after() {
        for (ActivityController<?> screen : opened) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        AccountManager.signout(RuntimeEnvironment.getApplication());
        try {
            TestSupport.enableClicks();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
