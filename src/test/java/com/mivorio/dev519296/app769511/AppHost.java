package com.mivorio.dev519296.app769511;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import androidx.test.platform.app.InstrumentationRegistry;

/**
 * Plays Android's part for the app under Robolectric, as a phone would: it creates the services the
 * manifest declares when the app binds or starts them, hands them every recorded start, runs the
 * AsyncTask work and the main looper until nothing is left, and gives MediaPlayer the media info a
 * device would read from each source. It does no job of the app.
 */
public final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final ConcurrentLinkedQueue<Runnable> background = new ConcurrentLinkedQueue<>();
    private final List<StationServer> stations = new ArrayList<>();
    private int startId;

    public AppHost() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(this.background::add);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource.setFileDescriptorTransform(AppHost::describe);
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        // A bound service is created with the app (as on its first BIND_AUTO_CREATE) and its binder
        // answers every bind of its component.
        Map<ComponentName, Object> bindings = new HashMap<>();
        Class<?> binding = Class.forName("org.robolectric.shadows.ShadowInstrumentation$ServiceConnectionDataWrapper");
        ServiceInfo[] declared = this.app.getPackageManager()
                .getPackageInfo(this.app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared) {
            Class<?> type = Class.forName(info.name);
            if (!IntentService.class.isAssignableFrom(type)) {
                ComponentName component = new ComponentName(this.app, type);
                IBinder binder = service(info.name).onBind(new Intent(this.app, type));
                bindings.put(component, ReflectionHelpers.callConstructor(binding,
                        ClassParameter.from(ComponentName.class, component), ClassParameter.from(IBinder.class, binder)));
            }
        }
        ReflectionHelpers.setField(Shadow.extract(InstrumentationRegistry.getInstrumentation()), "serviceConnectionDataForIntent",
                new HashMap<Intent.FilterComparison, Object>() {
                    @Override
                    public Object getOrDefault(Object key, Object fallback) {
                        Object found = bindings.get(((Intent.FilterComparison) key).getIntent().getComponent());
                        return found != null ? found : fallback;
                    }
                });
    }

    /** Runs the station stand-in for a live stream url of the playlist, on this machine. */
    public StationServer station(String url, String songTitle, int bitrateKbps, int capacity) throws IOException {
        Uri uri = Uri.parse(url);
        byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/Radio247801/welcome.wav"));
        StationServer station = new StationServer(uri.getPort(), uri.getPath().substring(1), songTitle, bitrateKbps, capacity, audio, "audio/wav");
        station.start();
        this.stations.add(station);
        return station;
    }

    /** Ends the app's services and stops the stations this host runs. */
    public void stop() throws IOException {
        for (Service service : this.services.values()) {
            service.onDestroy();
        }
        this.services.clear();
        for (StationServer station : this.stations) {
            station.stop();
        }
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        settle();
        return controller;
    }

    /** The running instance of a service class, created when first needed. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) throws Exception {
        Service service = this.services.get(className);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            this.services.put(className, service);
        }
        return (T) service;
    }

    /** Runs started services, background work and the main looper until all are idle. */
    public void settle() {
        try {
            boolean worked = true;
            while (worked) {
                shadowOf(Looper.getMainLooper()).idle();
                worked = false;
                Intent intent;
                while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
                    deliver(intent);
                    worked = true;
                }
                Runnable task = this.background.poll();
                if (task != null) {
                    task.run();
                    worked = true;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the given time pass on the main looper (media playback, timers), then settles. */
    public void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    private void deliver(Intent intent) throws Exception {
        String className = intent.getComponent().getClassName();
        Service service = service(className);
        service.onStartCommand(intent, 0, ++this.startId);
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                this.services.remove(className);
            }
        }
    }

    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        // The constructor schedules the end of the track at the duration it is given.
        if (name.startsWith("fd:") && !name.equals("fd:-1")) {
            return new ShadowMediaPlayer.MediaInfo(Integer.parseInt(name.split(":")[1]), 0);
        } else if (name.startsWith("http") && reachable(name)) {
            return new ShadowMediaPlayer.MediaInfo(24 * 60 * 60 * 1000, 0);
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // ShadowMediaPlayer fires only events after the start position, never one at 0.
        info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        return info;
    }

    private static boolean reachable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * What a device reads from a file source: a WAV file's length, bitrate and INFO title (the
     * metadata a retriever of the same source gets). Anything else has no known length.
     */
    private static String describe(FileDescriptor fd, long offset) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer chunk = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            channel.read(chunk, offset);
            if (chunk.getInt(0) != 0x46464952) {
                return "fd:-1";
            }
            long end = offset + 8 + chunk.getInt(4);
            int byteRate = 0;
            int dataSize = 0;
            String title = null;
            for (long at = offset + 12; at + 8 <= end; ) {
                ByteBuffer body = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                channel.read(body, at);
                String id = new String(body.array(), 0, 4, StandardCharsets.US_ASCII);
                int size = body.getInt(4);
                ByteBuffer data = ByteBuffer.allocate(Math.min(size, 256)).order(ByteOrder.LITTLE_ENDIAN);
                channel.read(data, at + 8);
                if (id.equals("fmt ")) {
                    byteRate = data.getInt(8);
                } else if (id.equals("data")) {
                    dataSize = size;
                } else if (id.equals("LIST") && size > 12 && new String(data.array(), 4, 4, StandardCharsets.US_ASCII).equals("INAM")) {
                    title = new String(data.array(), 12, Math.min(data.getInt(8), size - 12), StandardCharsets.UTF_8).replace("\0", "");
                }
                at += 8 + size + (size & 1);
            }
            String name = "fd:" + (dataSize * 1000L / byteRate) + ":" + channel.size() + ":" + offset;
            ShadowMediaMetadataRetriever.addMetadata(name, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(byteRate * 8));
            if (title != null) {
                ShadowMediaMetadataRetriever.addMetadata(name, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            }
            return name;
        } catch (Exception e) {
            return "fd:-1";
        }
    }
}
