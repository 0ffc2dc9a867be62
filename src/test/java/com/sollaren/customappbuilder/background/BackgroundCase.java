package com.sollaren.customappbuilder.background;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.signin.SignInCase;

import java.lang.reflect.Field;
import java.util.Map;

/** The background jobs' common steps: what the server stand-in holds for a user, a tap on a menu module. */
public abstract class BackgroundCase extends SignInCase {
    static final int DANA = 101;

    /** The user's record kept by the server stand-in (GPS track, events), read as the test's view of the server. */
    protected JsonArray serverRecord(int userId, String name) {
        try {
            Field users = server.getClass().getDeclaredField("users");
            users.setAccessible(true);
            Object user = ((Map<?, ?>) users.get(server)).get(userId);
            Field field = user.getClass().getDeclaredField(name);
            field.setAccessible(true);
            synchronized (server) {
                return ((JsonArray) field.get(user)).deepCopy();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the menu's module of that name. */
    protected void tapModule(String name) {
        View view = find(main.getWindow().getDecorView(), name);
        assertNotNull(name + " on the menu", view);
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getTag() instanceof Module && text.equals(((Module) view.getTag()).getName())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
