/*
 * Checks the User model against the API's JSON through the Gson from GsonModule, and checks that a
 * new User already has a profile.
 */
package com.telnetec.obiwan.core;

import com.google.gson.Gson;
import com.telnetec.obiwan.frameworks.network.GsonModule;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Users travel as the API's JSON through the app's Gson; a new user already has a profile. */
public class UserJsonTest {

    @Test
    public void newUserHasAProfile() {
        assertNotNull(new User().getProfile());
    }

    @Test
    public void userAndProfileRoundTripThroughTheAppsGson() {
        Gson gson = GsonModule.getGson();
        String json = "{\"id\":\"u1\",\"profile\":{\"id\":\"u1\",\"name\":\"Ada Lovelace\","
                + "\"emails\":[{\"id\":\"e1\",\"body\":\"ada@example.com\"}],"
                + "\"phones\":[{\"id\":\"p1\",\"body\":\"5551234\"}]},"
                + "\"groups\":[{}]}";

        // The JSON is parsed, serialized and parsed again, so every checked field must survive
        // both directions.
        User user = gson.fromJson(gson.toJson(gson.fromJson(json, User.class)), User.class);

        assertEquals("u1", user.getId());
        // The first name is derived from the full name field, since the JSON has no separate first
        // name.
        assertEquals("Ada", user.getProfile().getFirstName());
        assertEquals("ada@example.com", user.getProfile().getEmails()[0].getBody());
        assertEquals("p1", user.getProfile().getPhones()[0].getId());
        // The single empty group object still counts as one group.
        assertEquals(1, user.getGroups().length);
    }
}
