package cn.m4399.operate.support;

import java.lang.reflect.Constructor;

/**
 * Creates objects by reflection through their no-arg constructor, private nested classes
 * included. Gives null when it cannot.
 */
public final class FragmentFactory {

    private FragmentFactory() {
    }

    /**
     * Create an instance of the class named {@code className}, if it is a {@code type}.
     */
    public static <T> T create(String className, Class<T> type) {
        try {
            // Class.forName also initialises the class, running its static initialisers.
            Class<?> clazz = Class.forName(className);
            // A class that is not a type gives null without logging.
            if (type.isAssignableFrom(clazz)) {
                return type.cast(newInstance(clazz));
            }
        } catch (ClassNotFoundException e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * Create an instance of the class.
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // Needed for private constructors and private nested classes.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }
}
