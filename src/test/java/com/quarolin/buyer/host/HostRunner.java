package com.quarolin.buyer.host;

import com.quarolin.buyer.stub.StubApiServer;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/**
 * Robolectric with the host's server in place before the app starts: the stand-in API server is
 * started once per JVM and the app's server setting ("quarolin.server") pointed at it before the
 * manifest's App is created. This package and the stand-in's are shared by every sandbox.
 * Robolectric creates a new App for each test in one class loader, where a device starts a new
 * process: after each test the process-wide statics are set back to their start values.
 */
public class HostRunner extends RobolectricTestRunner {
    private static StubApiServer server;
    private Sandbox sandbox;
    /** Class#field of the process-wide statics (app classes, then libraries); "new" = an instance made at class load. */
    private static final String[] PROCESS_STATICS = {"App#currentActivity", "service.BaseApiService#adapter",
            "service.BaseApiService#authAdapter", "service.BaseApiService#IS_AUTH_IN_PROGRESS",
            "picture.service.PictureService#instance", "category.service.CategoryService#instance",
            "user.service.UserService#instance", "picture.service.SearchHistory#instance",
            "service.DeepLinkingService#instance", "service.LocationService#instance",
            "service.FCMMessagingService#registrationExecutor", "service.FCMMessagingService#registrationExecutorStarted",
            "service.FCMMessagingService#unregistrationExecutor", "service.FCMMessagingService#unregistrationExecutorStarted",
            "utils.WallpaperDailyWorker#lastDueTime", "picture.download.PictureDownloadQueue#inst=new",
            "com.squareup.picasso.Picasso#singleton", "com.google.firebase.messaging.FirebaseMessaging#store"};

    /**
     * Bytes the device's storage reports free (File.getUsableSpace, a statvfs on a device, as read by
     * utils.DiskUtils), or -1 for the host disk's own figure. A test sets it to run on a nearly full device.
     */
    public static volatile long freeSpace = -1;

    public static long usableSpace(File file) {
        return freeSpace >= 0 ? freeSpace : file.getUsableSpace();
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server();
    }

    public static synchronized StubApiServer server() {
        if (server == null) {
            try {
                server = StubApiServer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String base = server.baseUrl();
            System.setProperty("quarolin.server", base.substring(0, base.indexOf("/api/")));
        }
        return server;
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        this.sandbox = sandbox;
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** After each test, while its environment stands (some of these classes need the main looper to load). */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            for (String entry : PROCESS_STATICS) {
                String[] parts = entry.split("[#=]");
                Class<?> cls = Class.forName((parts[0].startsWith("com.") ? "" : "com.quarolin.buyer.") + parts[0], true,
                        sandbox.getRobolectricClassLoader());
                Field field = cls.getDeclaredField(parts[1]);
                field.setAccessible(true);
                Object old = field.get(null), fresh = null;
                if (old instanceof ExecutorService) ((ExecutorService) old).shutdownNow();
                if (parts.length > 2) {
                    Constructor<?> constructor = cls.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    fresh = constructor.newInstance();
                }
                Class<?> type = field.getType();
                field.set(null, type == boolean.class ? Boolean.FALSE : type == long.class ? Long.valueOf(0) : fresh);
            }
            // Firebase's default app, and with it its messaging, is made again in each process.
            Class.forName("com.google.firebase.FirebaseApp", true, sandbox.getRobolectricClassLoader())
                    .getMethod("clearInstancesForTest").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            freeSpace = -1;
            super.afterTest(method, bootstrappedMethod);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.quarolin.buyer.host")
                .doNotAcquirePackage("com.quarolin.buyer.stub")
                .addInstrumentedClass("com.quarolin.buyer.utils.DiskUtils")
                .build();
    }

    /** The storage's free space goes through usableSpace (calls from instrumented classes only). */
    @Override
    protected Collection<Interceptor> findInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new FreeSpaceInterceptor());
        return interceptors;
    }

    /** Robolectric makes its own instance of an interceptor's class (public, no-argument constructor). */
    public static class FreeSpaceInterceptor extends Interceptor {
        public FreeSpaceInterceptor() {
            super(new MethodRef(File.class, "getUsableSpace"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> usableSpace((File) value);
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(HostRunner.class, "usableSpace", MethodType.methodType(long.class, File.class));
        }
    }
}
