package io.lorlato.extension.worker;

import java.net.URL;

/**
 * The extension class loader: extension code sees the extension API and the JDK — nothing
 * else. The worker's own classes (Jackson, the framing handler, ...) are invisible, so an extension
 * cannot link against the product's types.
 */
final class ApiOnlyClassLoader extends ClassLoader {

    private static final String API_PACKAGE = "io.lorlato.extension.api.";

    private final ClassLoader apiLoader;

    ApiOnlyClassLoader(ClassLoader apiLoader) {
        // With the platform loader as parent, JDK modules stay visible while the application
        // classpath does not.
        super("lorlato-extension-api", ClassLoader.getPlatformClassLoader());
        this.apiLoader = apiLoader;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith(API_PACKAGE)) {
            // API classes come from the worker's loader, so the extension and the worker share one
            // Class per API type. This is what lets the worker's cast to ExtensionDetector
            // succeed.
            return apiLoader.loadClass(name);
        }
        return super.loadClass(name, resolve);  // java.*, javax.* and friends: the parent chain
    }

    @Override
    public URL getResource(String name) {
        // Only API resources come from the worker's loader; every other lookup goes to the
        // platform parent chain, so resources of the worker's classpath stay invisible.
        if (name.startsWith(API_PACKAGE.replace('.', '/'))) {
            return apiLoader.getResource(name);
        }
        return super.getResource(name);
    }
}
