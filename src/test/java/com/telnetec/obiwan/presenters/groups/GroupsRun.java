package com.telnetec.obiwan.presenters.groups;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.CreateGroup;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.UserAuth;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupFragment;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.robolectric.Shadows.shadowOf;

/** What the group tests share: users, the app's own API calls, and the main screen's parts. */
public final class GroupsRun {
    public static final String PASSWORD = "secret1";

    private GroupsRun() {
    }

    /** A new account, logged in through the app: the main screen it opens. */
    public static MainActivity logInNew(String name) {
        String email = AppRun.createAccount(name, PASSWORD);
        return (MainActivity) AppRun.logIn(email, PASSWORD, MainActivity.class);
    }

    /** The user lets the app run in the background and record audio (the OS's part). */
    public static void grantJoinPermissions() {
        grantBatteryExemption();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The user exempts the app from battery optimisation in the system's settings. */
    public static void grantBatteryExemption() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** Waits for the result of one of the app's API v1 calls. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<Callback<T>> request) {
        AtomicReference<Object> out = new AtomicReference<>();
        request.accept(new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                out.set(t != null ? t : response);
            }

            @Override
            public void failure(RetrofitError error) {
                out.set(error);
            }
        });
        Object value = AppRun.await(out::get);
        if (value instanceof RetrofitError) {
            throw new AssertionError("call failed: " + ((RetrofitError) value).getMessage(), (RetrofitError) value);
        }
        return (T) value;
    }

    /** A session of another user, through the app's login call. */
    public static UserIdTokenResponse session(String email) {
        return call(cb -> TelneTec.getApiClient().login(new UserAuth(email, PASSWORD), cb));
    }

    /** A group the signed-in user makes through the app's own call. */
    public static Group newGroup(String token, String name) {
        CreateGroup body = new CreateGroup();
        body.setName(name);
        return call(cb -> TelneTec.getApiClient().createGroup(token, body, cb));
    }

    public static <T extends Fragment> T shown(Activity activity, Class<T> type) {
        return AppRun.await(() -> {
            Fragment f = activity.getFragmentManager().findFragmentById(R.id.content_frame);
            return type.isInstance(f) && f.isResumed() ? type.cast(f) : null;
        });
    }

    /** The names in the group list once it shows the expected count. */
    public static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(((Group) adapter.getItem(i)).getName());
        }
        return out;
    }

    /** The group list once it shows the given number of groups. */
    public static ListView groupList(Activity main, int count) {
        shown(main, GroupsFragment.class);
        ListView list = main.findViewById(R.id.groupsListView);
        AppRun.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** Taps the named group in the list and waits for its active-group screen. */
    public static void join(Activity main, ListView list, String name) {
        int position = names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shown(main, ActiveGroupFragment.class);
    }

    /** Drags a finger along the points (x0, y0, x1, y1, ...) over the view. */
    public static void drag(View view, float... points) {
        // Animations run on the main looper's clock, which moves only when the test moves it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long t = SystemClock.uptimeMillis();
        int last = points.length - 2;
        for (int i = 0; i <= last; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, action, points[i], points[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Swipes a row of the list to the left and taps the first button of the menu it opens. */
    public static void swipeAndTapMenu(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.9f;
        drag(list, x, y, x - 40, y, x - 200, y, x - 200, y);
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(0).performClick();
        AppRun.idle();
    }

    /** Pulls the view down from its top, as for pull-to-refresh. */
    public static void pullDown(ViewGroup view) {
        float x = view.getWidth() / 2f;
        drag(view, x, 5, x, 40, x, 300, x, 700, x, 700);
        // A view is told that its animation ended by the frame that draws it, and nothing draws
        // here: tell the layout's views, as that frame would.
        try {
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            for (int i = 0; i < view.getChildCount(); i++) {
                end.invoke(view.getChildAt(i));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppRun.idle();
    }

    /** The screen's tool bar: its own, or the one of the window's action bar. */
    public static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps an item of the toolbar's menu, as a person does. */
    public static void tapMenu(Activity activity, int id) {
        Toolbar toolbar = toolbar(activity.getWindow().getDecorView());
        AppRun.await(() -> {
            MenuItem item = toolbar.getMenu().findItem(id);
            return item != null && item.isVisible();
        });
        toolbar.getMenu().performIdentifierAction(id, 0);
        AppRun.idle();
    }
}
