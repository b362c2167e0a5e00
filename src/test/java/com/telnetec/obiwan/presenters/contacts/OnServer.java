package com.telnetec.obiwan.presenters.contacts;

import com.telnetec.obiwan.core.AddRemoveContacts;
import com.telnetec.obiwan.core.CreateGroup;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.UserAuth;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * What other people (and the test's own checks) do on the server, through the app's own API
 * client: log in another account, make a group and invite someone, read a user's contacts.
 */
public final class OnServer {
    private OnServer() {
    }

    /** Makes one call and waits for its answer; a failure comes back as the RetrofitError. */
    @SuppressWarnings("unchecked")
    public static <T> Object answer(Consumer<Callback<T>> request) {
        final Object[] box = new Object[1];
        request.accept(new Callback<T>() {
            @Override
            public void success(T body, Response response) {
                box[0] = body != null ? body : response;
            }

            @Override
            public void failure(RetrofitError error) {
                box[0] = error;
            }
        });
        return AppRun.await(() -> box[0]);
    }

    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<Callback<T>> request) {
        Object result = answer(request);
        if (result instanceof RetrofitError) {
            throw new AssertionError("server answered " + ((RetrofitError) result).getResponse().getStatus());
        }
        return (T) result;
    }

    public static UserIdTokenResponse logIn(String email, String password) {
        return call(cb -> TelneTec.getApiClient().login(new UserAuth(email, password), cb));
    }

    public static List<String> contactNames(UserIdTokenResponse user) {
        List<String> names = new ArrayList<>();
        for (Profile p : OnServer.<com.telnetec.obiwan.api.ContactsListResponseBody>call(
                cb -> TelneTec.getApiClient().getUserContacts(user.getToken(), user.getId(), cb)).toContacts()) {
            names.add(p.getName());
        }
        return names;
    }

    public static void addContacts(UserIdTokenResponse user, String... ids) {
        OnServer.<Response>call(cb -> TelneTec.getApiClient().postUserContacts(user.getToken(), user.getId(),
                new AddRemoveContacts(ids), cb));
    }

    /** The given user makes a group and invites the others to it. */
    public static Group inviteToNewGroup(UserIdTokenResponse by, String groupName, String... userIds) {
        CreateGroup create = new CreateGroup();
        create.setName(groupName);
        Group group = call(cb -> TelneTec.getApiClient().createGroup(by.getToken(), create, cb));
        OnServer.<Response>call(cb -> TelneTec.getApiClient().postInvites(by.getToken(), group.getId(),
                new AddRemoveContacts(userIds), cb));
        return group;
    }
}
