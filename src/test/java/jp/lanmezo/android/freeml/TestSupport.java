package jp.lanmezo.android.freeml;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.util.concurrent.Callable;

import jp.lanmezo.android.freeml.api.GetKeyGenRequest;
import jp.lanmezo.android.freeml.db.UserAccountDAO;
import jp.lanmezo.android.freeml.util.EncryptUtil;
import jp.lanmezo.android.freeml.util.ParamUtil;
import jp.lanmezo.android.freeml.util.PrefUtil;
import jp.lanmezo.android.freeml.vo.Account;
import jp.lanmezo.android.freeml.vo.Keygen;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared test steps: the stub server, waiting on the main looper, following started screens. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startServer() {
        StubServer.ensureStarted();
    }

    /** The account DAO outlives a test: tests that count on the stored accounts start with none. */
    public static void clearAccounts() {
        UserAccountDAO accounts = UserAccountDAO.getInstance(RuntimeEnvironment.getApplication());
        String[][] rows = accounts.getAccount();
        if (rows != null) {
            for (String[] row : rows) {
                accounts.deleteAccount(row[1]);
            }
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 40000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(final Activity activity) {
        final Intent[] next = new Intent[1];
        waitUntil("a started activity from " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Starts the activity an intent names, as the system would. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Logs in at the stub server and keeps the account as AccountAddActivity does (keygen, stored
     * row, ParamUtil), then selects the list the way the list screens set it.
     */
    public static void signIn(String email, String password, String localPart, String mlName) throws Exception {
        startServer();
        final Keygen[] keygen = new Keygen[1];
        GetKeyGenRequest request = new GetKeyGenRequest(email, password, "test-device");
        request.setGetKeyGenRequestOnResult(new GetKeyGenRequest.GetKeyGenRequestOnResult() {
            @Override
            public void onGetKeyGenRequestResult(boolean success, Keygen result) {
                keygen[0] = result;
            }
        });
        request.execute();
        waitUntil("keygen of " + email, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return keygen[0] != null;
            }
        });
        Keygen k = keygen[0];
        String encrypted = EncryptUtil.encrypt(password);
        UserAccountDAO.getInstance(RuntimeEnvironment.getApplication()).addAccount(new String[] {
                k.getKey(), email, k.getName(), "2015-06-01 00:00:00", encrypted, k.getIcon().getS(), k.getUserId()});
        Account account = new Account();
        account.setEmail(email);
        account.setPassword(encrypted);
        account.setKey(k.getKey());
        account.setUserId(k.getUserId());
        ParamUtil param = ParamUtil.getParams();
        param.initWithoutKeygen(account, "test-device", RuntimeEnvironment.getApplication());
        param.setLocalPart(localPart);
        param.setMlName(mlName);
    }

    /** Opens the list's workspace in mail mode as taro, starts tab 0 as the tab host does, returns its mail list. */
    public static MailListActivity openMailList(String localPart, String mlName, Intent tabIntent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("taro@example.com", "taro-pass", localPart, mlName);
        PrefUtil.putBoolean(app, "pref_ishow_chatview || " + localPart, false);
        if (!Intent.ACTION_SEARCH.equals(tabIntent.getAction())) {
            tabIntent.putExtra("ml_sequence", "1"); // a search intent carries none
        }
        MLTabActivity tab = launch(MLTabActivity.class, tabIntent.setClass(app, MLTabActivity.class));
        MailChatActivityGroup group = (MailChatActivityGroup) startTab(tab, "tab0");
        shadowOf(tab).setCurrentActivity(group);
        waitForPage(tab, "the mails of " + localPart);
        return (MailListActivity) group.getLocalActivityManager().getActivity("MailListActivity");
    }

    /** Starts a workspace tab's content as the tab host does on a real screen, and returns it. */
    public static Activity startTab(MLTabActivity tab, String tag) {
        tab.getLocalActivityManager().startActivity(tag, shadowOf(shadowOf(tab.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
        return tab.getLocalActivityManager().getActivity(tag);
    }

    /** Waits until the workspace header's progress bar is gone: the page asked for has arrived. */
    public static void waitForPage(final Activity tab, String what) {
        waitUntil(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tab.findViewById(R.id.title_progress_bar).getVisibility() != View.VISIBLE;
            }
        });
    }

    /**
     * Lets tab and group children (LocalActivityManager) start under Robolectric: its android-all
     * checks each launched activity for the SDK sandbox through a package manager call it does not
     * serve, and its shadow answers getParent() from a field of its own, filled here from the
     * parent the child was attached to.
     */
    public static void hostChildActivities() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                Activity parent = ReflectionHelpers.getField(activity, "mParent");
                if (parent != null) {
                    shadowOf(activity).setParent(parent);
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        final FeatureFlags real = new FeatureFlagsImpl();
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(
                FeatureFlags.class.getClassLoader(), new Class<?>[]{FeatureFlags.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return method.getName().equals("sandboxActivitySdkBasedContext") ? false : method.invoke(real, args);
                    }
                }));
    }
}
