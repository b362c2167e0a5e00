// Stand-in for the Maps library's initializer (MapsInitializer of the served play-services-maps):
// the served one loads the map renderer from the Google Play services app, which no machine here
// has, so CameraUpdateFactory, BitmapDescriptorFactory and MapView's GoogleMap never get their
// delegates. This one hands the factories and the map (see MapView) plain delegates that draw
// nothing but keep what they are given: a set value is read back by its getter, an added marker
// holds its options' values until changed, the camera follows the updates it is moved by.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class MapsInitializer {

    private static boolean initialized;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        Preconditions.checkNotNull(context, "Context is null");
        if (!initialized) {
            // Each factory takes its delegate through its one static setter.
            for (Class<?> factory : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
                for (Method setter : factory.getMethods()) {
                    if (Modifier.isStatic(setter.getModifiers()) && setter.getParameterTypes().length == 1
                            && setter.getParameterTypes()[0].isInterface()) {
                        try {
                            setter.invoke(null, delegate(setter.getParameterTypes()[0], null));
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            initialized = true;
        }
        return 0;
    }

    /** A delegate of the given interface, holding the values of seed's getters (e.g. a marker's options). */
    static <T> T delegate(Class<T> type, Object seed) {
        final Map<String, Object> values = new HashMap<>();
        if (seed != null) {
            for (Method getter : seed.getClass().getMethods()) {
                if (getter.getParameterTypes().length == 0 && getter.getDeclaringClass() != Object.class) {
                    try {
                        values.put(property(getter.getName()), getter.invoke(seed));
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            }
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            final String name = method.getName();
            final Class<?> result = method.getReturnType();
            final int count = args == null ? 0 : args.length;
            if (method.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : type.getName() + "@stand-in";
            }
            if (count == 1 && type.isInstance(args[0])) {
                return proxy == args[0];
            }
            if (name.equals("moveCamera") || name.startsWith("animateCamera")) {
                values.put("CameraPosition", move((CameraPosition) values.get("CameraPosition"), ObjectWrapper.unwrap((IObjectWrapper) args[0])));
                return null;
            }
            if (result == IObjectWrapper.class) {
                // A camera update or bitmap descriptor: what it was made by, read back by moveCamera.
                return ObjectWrapper.wrap(new Object[]{name, args});
            }
            if (name.startsWith("add") && count == 1 && result.isInterface()) {
                return delegate(result, args[0]);
            }
            if (name.startsWith("set") && count == 1) {
                values.put(property(name), args[0]);
            } else if (count == 0 && (name.startsWith("get") || name.startsWith("is")) && values.containsKey(property(name))) {
                return values.get(property(name));
            } else if (count == 0 && name.equals("getCameraPosition")) {
                return move(null, null);
            } else if (count == 0 && result.isInterface() && name.startsWith("get")) {
                final Object part = delegate(result, null);
                values.put(property(name), part);
                return part;
            }
            return result == boolean.class ? (Object) Boolean.valueOf(name.startsWith("set"))
                    : result == int.class ? (Object) Integer.valueOf(0)
                    : result == float.class ? (Object) Float.valueOf(0f)
                    : null;
        }));
    }

    private static String property(String accessor) {
        return accessor.replaceFirst("^(get|set|is)", "");
    }

    /** The camera after an update made by the camera update factory's delegate. */
    private static CameraPosition move(CameraPosition camera, Object[] update) {
        LatLng target = camera == null ? new LatLng(0, 0) : camera.target;
        float zoom = camera == null ? 2f : camera.zoom;
        final Object[] args = update == null ? new Object[0] : (Object[]) update[1];
        final String factory = update == null ? "" : (String) update[0];
        if (factory.equals("newCameraPosition")) {
            return (CameraPosition) args[0];
        } else if (factory.startsWith("newLatLngBounds")) {
            target = ((LatLngBounds) args[0]).getCenter();
        } else if (factory.startsWith("newLatLng")) {
            target = (LatLng) args[0];
            zoom = factory.equals("newLatLngZoom") ? (Float) args[1] : zoom;
        } else if (factory.equals("zoomTo")) {
            zoom = (Float) args[0];
        }
        return new CameraPosition(target, zoom, 0f, 0f);
    }
}
