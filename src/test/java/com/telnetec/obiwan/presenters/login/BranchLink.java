package com.telnetec.obiwan.presenters.login;

import android.content.Context;
import android.net.Uri;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Branch's link service cannot be reached here. Its SDK keeps the listener the app passed to
 * initSession with the session request it queued; this hands that listener the link's parameters
 * (its path segments as path0, path1...) the way the SDK's callback does once the service has
 * resolved the link.
 */
final class BranchLink {
    private BranchLink() {
    }

    static void resolve(Context context, String link) throws ReflectiveOperationException, JSONException {
        JSONObject params = new JSONObject().put("+clicked_branch_link", true).put("~referring_link", link);
        List<String> segments = Uri.parse(link).getPathSegments();
        for (int i = 0; i < segments.size(); i++) {
            params.put("path" + i, segments.get(i));
        }
        Class<?> queueClass = Class.forName("io.branch.referral.ServerRequestQueue");
        Method getInstance = queueClass.getDeclaredMethod("getInstance", Context.class);
        getInstance.setAccessible(true);
        Object queue = getInstance.invoke(null, context);
        Field requests = queueClass.getDeclaredField("queue");
        requests.setAccessible(true);
        for (Object request : (List<?>) requests.get(queue)) {
            for (Class<?> c = request.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() == Branch.BranchReferralInitListener.class) {
                        f.setAccessible(true);
                        Branch.BranchReferralInitListener listener = (Branch.BranchReferralInitListener) f.get(request);
                        if (listener != null) {
                            listener.onInitFinished(params, null);
                            return;
                        }
                    }
                }
            }
        }
        throw new AssertionError("no Branch session listener waiting");
    }
}
